/*
 * Exposes the FileUtils and CosUtils tasks as HTTP endpoints. An upload is first written to a
 * local file, then sent to COS under a key built from the folder and the original file name.
 * Listing, copying, deleting and bucket listing pass straight through to CosUtils. A
 * BusinessException becomes a 400 JSON body with its code and message, while other exceptions are
 * left to Spring's default error handling.
 */
package com.example;

import com.example.config.CosProperties;
import com.example.domain.CosResponseVo;
import com.example.exception.BusinessException;
import com.example.txdocking.CosUtils;
import com.example.txdocking.FileUtils;
import com.qcloud.cos.model.Bucket;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 示例应用：引入本模块的 Web 应用，经 HTTP 调用 FileUtils 与 CosUtils
 */
@SpringBootApplication
@RestController
public class ExampleApplication {
    @Autowired
    private FileUtils fileUtils;

    @Autowired
    private CosUtils cosUtils;

    @Autowired
    private CosProperties cosProperties;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 上传文件到 folder 目录
     */
    @PostMapping("/files")
    public CosResponseVo upload(@RequestParam("file") MultipartFile file, @RequestParam(defaultValue = "") String folder) {
        // The local file must exist before uploadFile reads it; the key uses the client's file
        // name, not the cached name.
        File localFile = fileUtils.generateFile(file);
        return cosUtils.uploadFile(cosUtils.generateCosKey(file.getOriginalFilename(), folder), localFile);
    }

    /**
     * 列举 key 下文件名包含 prefix 的文件
     */
    @GetMapping("/files")
    public List<CosResponseVo> list(@RequestParam List<String> key, @RequestParam(required = false) String prefix) {
        // key binds from a comma-separated value or from repeated parameters, and prefix is null
        // when absent.
        return cosUtils.getCosFileList(key, "/", prefix);
    }

    /**
     * 把 source 目录下的 names 复制到 target 目录
     */
    @PostMapping("/files/copy")
    public void copy(@RequestParam String source, @RequestParam String target, @RequestParam List<String> names) {
        cosUtils.batchCopyFileToFolder(source, target, names);
    }

    @DeleteMapping("/files")
    public void delete(@RequestParam String key) {
        // Always deletes from the configured bucket; only the key comes from the request.
        cosUtils.deleteObject(cosProperties.getBucket(), key);
    }

    @GetMapping("/buckets")
    public List<Bucket> buckets() {
        return cosUtils.listBuckets();
    }

    @ExceptionHandler(BusinessException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Map<String, Object> businessError(BusinessException e) {
        return Map.of("code", e.getCode(), "message", e.getMessage());
    }
}
