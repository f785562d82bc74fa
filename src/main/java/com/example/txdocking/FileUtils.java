/*
 * Saves uploaded multipart files under a temp directory below the process working directory. It
 * reads files wholly into memory and splits them into numbered in-memory chunk streams for
 * multipart uploads. It also deletes temp files once CosUtils has uploaded them. Only generateFile
 * uses the injected properties; the other methods are static, and CosUtils calls them without a
 * FileUtils instance.
 */
package com.example.txdocking;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdUtil;

import com.example.config.CosProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件的基本包
 */
@Component
public class FileUtils {
    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Only generateFile reads this, for tempFileDir. The static methods cannot reach it.
     */
    @Autowired
    private CosProperties cosProperties;

    /**
     * 文件缓存到本地
     *
     * @param file 上传的文件
     * @return 本地的地址
     */
    @SneakyThrows
    public File generateFile(@NonNull MultipartFile file) {
        // 1. 创建要上传的文件对象
        String fileName = file.getOriginalFilename();
        // For "report.pdf", suffix becomes ".pdf" and name becomes "report". A blank original name
        // leaves both empty, so the file is named "<timestamp>_<uuid>_". The uuid keeps two uploads
        // of the same name in the same second apart.
        String suffix = "";
        String name = "";
        if (StringUtils.isNotBlank(fileName)) {
            // 去掉客户端传入的目录部分，防止写到缓存目录之外
            fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
            int dotIndex = fileName.lastIndexOf('.');
            // A leading dot counts as the suffix. For example, ".env" gives an empty name and the
            // suffix ".env".
            if (dotIndex >= 0) {
                suffix = fileName.substring(dotIndex);
                name = fileName.substring(0, dotIndex);
            } else {
                name = fileName;
            }
        }
        //获取当前项目路径
        String location = System.getProperty("user.dir") + cosProperties.getTempFileDir();
        File uploadFile = new File(location +
                DateUtil.format(new Date(), DatePattern.PURE_DATETIME_PATTERN)
                + "_" + IdUtil.fastSimpleUUID() + "_" + name + suffix);
        //创建父级文件路径
        File parentFile = uploadFile.getParentFile();
        // transferTo needs the parent directory to exist, so missing directories are created
        // first.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // 上传文件转存文件
        file.transferTo(uploadFile);
        return uploadFile;
    }

    /**
     * 批量删除临时文件
     *
     * @param fileList 文件列表
     */
    public static void batchDeleteTmpFile(List<File> fileList) {
        // Files that do not exist are skipped. Each existing file is overwritten with a single
        // byte and then deleted. A failed write is logged and the delete is still attempted, and a
        // failed delete is logged without stopping the loop.
        for (File file : fileList) {
            try {
                if (file.exists()) {
                    try (OutputStream out = Files.newOutputStream(file.toPath())) {
                        out.write(new byte[1]);
                    } catch (IOException e) {
                        log.error("Failed to free file memory");
                    }
                    Files.delete(file.toPath());
                }
            } catch (IOException e) {
                log.error("File Delete Fail：{}", file.getName());
            }
        }
    }

    @SneakyThrows
    public static byte[] getFileBytes(File file){
        // The 1024-byte array first serves as the read buffer and is then replaced by the full
        // contents. The whole file must fit in one byte array.
        byte[] finalBytes = new byte[1024];
        InputStream fileInputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            fileInputStream = Files.newInputStream(file.toPath());
            outputStream = new ByteArrayOutputStream();

            int temp;
            while ((temp = fileInputStream.read(finalBytes)) != -1) {
                outputStream.write(finalBytes, 0, temp);
            }
            finalBytes = outputStream.toByteArray();
            fileInputStream.close();
            outputStream.close();

        } catch (Exception e) {
            log.error("文件转字节流 error {}:", e.getMessage());
            // The exception is rethrown after logging. @SneakyThrows lets the checked IOException
            // pass without being declared.
            throw e;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    log.error("fileInputStream close error {}:", e.getMessage());
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    log.error("outputStream close error {}:", e.getMessage());
                }
            }
        }
        return finalBytes;
    }

    /**
     * 获取分块文件流
     *
     * @param file 上传的文件流
     * @param chunkSize 分块大小
     * @return 分块的信息
     */
    public static Map<Integer, InputStream> generateFileChunk(File file,int chunkSize) {
        byte[] fileByte = getFileBytes(file);
        long totalSize = fileByte.length;
        int batchSize = chunkSize;
        // This is a ceiling division. For example, 25 bytes with chunkSize 10 gives 2 + 1 = 3
        // parts. An empty file gives 0 parts and an empty map, and a chunkSize of 0 throws
        // ArithmeticException.
        long batch = totalSize / batchSize + ((totalSize % batchSize) > 0 ? 1 : 0);
        Map<Integer, InputStream> uploadPart = new HashMap<>();
        for (int i = 0; i < batch; i++) {
            long partSize = batchSize;
            if (i == (batch - 1)) {
                // Only the last part can be shorter. In the example above, part 3 is 25 - 20 = 5
                // bytes.
                partSize = totalSize - (i * batchSize);
            }
            int from = i * batchSize;
            // The offsets use int arithmetic. For the example, the last part copies indexes 20 to
            // 25.
            int to = (int) partSize + i * batchSize;
            byte[] partByte = Arrays.copyOfRange(fileByte, from, to);
            InputStream input = new ByteArrayInputStream(partByte);
            // Keys start at 1 and are used unchanged as the upload part numbers in
            // CosUtils.getPartETagList.
            uploadPart.put(i + 1, input);
        }
        return uploadPart;
    }
}
