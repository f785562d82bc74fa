/*
 * Wraps COS object storage operations around the bound CosProperties. Nearly every operation
 * builds a fresh COSClient with getCosClient and shuts it down in a finally block, so no client is
 * shared between calls. Uploads pick a single put or a chunked multipart upload by file size.
 * After the upload, the local temp file is deleted through FileUtils and the object is looked up
 * again by listing to build a CosResponseVo. Folder copies reuse one TransferManager for a whole
 * batch and stop at the first failed copy.
 */
package com.example.txdocking;

import cn.hutool.core.net.URLDecoder;

import com.example.config.CosProperties;
import com.example.domain.CosResponseVo;
import com.example.enums.MediaTypeEnum;
import com.example.exception.BusinessException;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.model.Bucket;
import com.qcloud.cos.model.CompleteMultipartUploadRequest;
import com.qcloud.cos.model.CopyObjectRequest;
import com.qcloud.cos.model.CopyResult;
import com.qcloud.cos.model.InitiateMultipartUploadRequest;
import com.qcloud.cos.model.InitiateMultipartUploadResult;
import com.qcloud.cos.model.ListObjectsRequest;
import com.qcloud.cos.model.ObjectListing;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PartETag;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.model.UploadPartRequest;
import com.qcloud.cos.model.UploadPartResult;
import com.qcloud.cos.region.Region;
import com.qcloud.cos.transfer.Copy;
import com.qcloud.cos.transfer.TransferManager;
import com.qcloud.cos.transfer.TransferManagerConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
@EnableConfigurationProperties(CosProperties.class)
public class CosUtils {
    private static final Logger log = LoggerFactory.getLogger(CosUtils.class);

    /**
     * This supplies credentials, region, the combined bucket name, retry count, page size and size
     * thresholds to every method below.
     */
    @Autowired
    private CosProperties cosProperties;

    /**
     * 获取COSClient
     *
     * @return COSClient
     */
    public COSClient getCosClient() {
        // Each call returns a new client. The caller owns it and must shut it down, which the
        // methods here do in finally blocks.
        COSCredentials cosCredentials = new BasicCOSCredentials(cosProperties.getSecretId(), cosProperties.getSecretKey());
        Region region = new Region(cosProperties.getRegion());
        ClientConfig clientConfig = new ClientConfig(region);
        // retryTime is an Integer that is unboxed here, so leaving it unset throws
        // NullPointerException when any client is built.
        clientConfig.setMaxErrorRetry(cosProperties.getRetryTime());

        // 在创建 COSClient 时可以指定使用的网络协议 HTTP 或者 HTTPS
        clientConfig.setHttpProtocol(HttpProtocol.https);

        // 生成cos客户端
        return new COSClient(cosCredentials, clientConfig);
    }

    /**
     * 创建 transferManager
     */
    public TransferManager createTransferManager() {
        // 自定义线程池大小，建议在客户端与 COS 网络充足（例如使用腾讯云的 CVM，同地域上传 COS）的情况下，设置成16或32即可，可较充分的利用网络资源
        // 对于使用公网传输且网络带宽质量不高的情况，建议减小该值，避免因网速过慢，造成请求超时。
        ExecutorService threadPool = Executors.newFixedThreadPool(cosProperties.getCoolSize());

        // 传入一个 threadPool, 若不传入线程池, 默认 TransferManager 中会生成一个单线程的线程池。
        TransferManager transferManager = new TransferManager(getCosClient(), threadPool);

        // 设置高级接口的配置项: 分块复制阈值和分块大小
        TransferManagerConfiguration transferManagerConfiguration = new TransferManagerConfiguration();
        // Copies larger than multiMaxSize (10 MiB by default) are sent as multipart copies with
        // parts of multiSize bytes.
        transferManagerConfiguration.setMultipartCopyThreshold(cosProperties.getMultiMaxSize());
        transferManagerConfiguration.setMultipartCopyPartSize(cosProperties.getMultiSize());
        transferManager.setConfiguration(transferManagerConfiguration);
        return transferManager;
    }

    /**
     * batchCopyFileToFolder calls this in its finally block, so the transfer manager and its
     * client are released even when a copy fails.
     */
    void shutdownTransferManager(TransferManager transferManager) {
        // 指定参数为 true, 则同时会关闭 transferManager 内部的 COSClient 实例。
        // 指定参数为 false, 则不会关闭 transferManager 内部的 COSClient 实例。
        transferManager.shutdownNow(true);
    }



    /**
     * 生成 cos key 的服务器地址
     *
     * @param fileName   文件名称
     * @param folderName 需要创建的文件夹结构
     * @return cosKey 的服务器地址
     */
    public String generateCosKey(String fileName, String... folderName) {
        // Blank folder names are skipped. For example, ("a.pdf", "docs", " ", "img") gives
        // "docs/img/a.pdf". A blank fileName gives just the folder prefix "docs/img/", and no
        // folders give just "a.pdf".
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < folderName.length; i++) {
            if (StringUtils.isNotBlank(folderName[i])) {
                stringBuilder.append(folderName[i]).append('/');
            }
        }
        return StringUtils.isNotBlank(fileName) ? stringBuilder.toString().concat(fileName) : stringBuilder.toString();
    }

    /**
     * 上传包
     *
     * @param cosKey 上传的 cos的地址
     * @param file 上传的文件
     */
    public CosResponseVo singleUploadFile(String cosKey, File file) {
        // This client serves only the put. The lookup in getCosFileInfo opens its own clients.
        COSClient cosClient = getCosClient();
        CosResponseVo cosFileInfo;
        try {
            // 简单文件上传,最大支持 5 G
            PutObjectRequest putObjectRequest = new PutObjectRequest(cosProperties.getBucket(), cosKey, file);
            // An unknown file suffix throws BusinessException here, before anything is sent. The
            // finally block still shuts down the client.
            ObjectMetadata objectMetadata = getObjectMetadata(file);
            putObjectRequest.setMetadata(objectMetadata);
            cosClient.putObject(putObjectRequest);
            // The response comes from listing keys that start with cosKey, not from the put
            // result.
            cosFileInfo = getCosFileInfo(cosKey, "/");
        } finally {
            cosClient.shutdown();
        }
        // The local file is removed only when the put and the lookup both succeed. If either
        // throws, the exception propagates and the temp file is left in place.
        List<File> fileList = new ArrayList<>();
        fileList.add(file);
        FileUtils.batchDeleteTmpFile(fileList);
        return cosFileInfo;
    }

    /**
     * 大小文件分开上传
     * @param cosKey cos的存储路径
     * @param file 上传的包
     * @return CosResponseVo
     */
    public CosResponseVo uploadFile(String cosKey,File file){
        // With the default threshold of 10485760 bytes, a file of exactly that size goes through a
        // single put, and one byte more switches to multipart.
        return file.length() <= cosProperties.getMultiMaxSize() ? singleUploadFile(cosKey,file) : multipartUploadFile(cosKey,file);
    }

    /**
     * 大文件上传
     *
     * @param cosKey cos 上传文件的key
     * @param file  上传的文件的流
     */
    public CosResponseVo multipartUploadFile(String cosKey, File file) {
        COSClient cosClient = null;
        try {
            cosClient = getCosClient();
            // The whole file is read into memory and cut into chunks of multiMaxSize bytes. The
            // long is converted to int through a string, so a value above Integer.MAX_VALUE makes
            // parseInt throw NumberFormatException.
            Map<Integer, InputStream> integerInputStreamMap = FileUtils.generateFileChunk(file,Integer.parseInt(String.valueOf(cosProperties.getMultiMaxSize())));
            //生成分块上传初始化请求
            InitiateMultipartUploadResult initiateMultipartUploadResult = getUploadId(cosClient, cosKey, file);
            // Each part is sent by uploadPartFile on its own short-lived client, not on the
            // cosClient opened above.
            List<PartETag> partETagList = getPartETagList(integerInputStreamMap, initiateMultipartUploadResult.getUploadId(),cosKey);
            // 在执行完所有的 Part 的上传操作后, 需要调用 completeMultipartUpload 接口来完成整个文件的分块上传
            // 创建 completeMultipartUploadRequest 对象来构造自己的请求
            CompleteMultipartUploadRequest completeMultipartUploadRequest =
                    new CompleteMultipartUploadRequest(cosProperties.getBucket(), cosKey, initiateMultipartUploadResult.getUploadId(), partETagList);
            cosClient.completeMultipartUpload(completeMultipartUploadRequest);
        } finally {
            if (cosClient != null) {
                cosClient.shutdown();
            }
        }
        // The temp file is deleted only after completion succeeds. The lookup that follows uses
        // its own clients.
        List<File> fileList = new ArrayList<>();
        fileList.add(file);
        FileUtils.batchDeleteTmpFile(fileList);
        CosResponseVo cosFileInfo = getCosFileInfo(cosKey, "/");
        cosClient.shutdown();
        return cosFileInfo;
    }

    /**
     * 获取文件的信息此处为文件类型
     * @param file 文件
     * @return ObjectMetadata
     */
    private ObjectMetadata getObjectMetadata(File file){
        // Only the content type is set. It is derived from the file name's suffix through
        // getMediaType.
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setContentType(getMediaType(file.getName()));
        return objectMetadata;
    }


    /**
     * 获取 uploadId
     * @param cosClient cos客户端
     * @param cosKey cos的地址
     * @param file 上传的文件
     * @return uploadId 的信息
     */
    public InitiateMultipartUploadResult getUploadId(COSClient cosClient, String cosKey, File file) {
        // 生成分块上传的初始化请求
        InitiateMultipartUploadRequest initiateMultipartUploadRequest =
                new InitiateMultipartUploadRequest(cosProperties.getBucket(), cosKey);
        // 设置文件类型
        ObjectMetadata objectMetadata = getObjectMetadata(file);
        initiateMultipartUploadRequest.setObjectMetadata(objectMetadata);
        // 初始化分块上传
        return cosClient.initiateMultipartUpload(initiateMultipartUploadRequest);
    }

    /**
     * 上传文件
     *
     * @param uploadPart 文件的分块
     * @param uploadId   上传的id
     * @param cosKey     cos存贮地址
     */
    public List<PartETag> getPartETagList(Map<Integer, InputStream> uploadPart, String uploadId, String cosKey) {
        // Map keys become the part numbers, so the chunk map's numbering from 1 carries straight
        // through. An IOException from one part is logged, and the loop goes on to the next part.
        List<PartETag> partETagList = new ArrayList<>();
        uploadPart.forEach((partNumber,input)->{
            PartETag partETag = null;
            try {
                partETag = uploadPartFile(uploadId, cosKey, input, partNumber);
            } catch (IOException e) {
                log.error("{}" ,e.getMessage());
            }
            partETagList.add(partETag);
        });
        return partETagList;
    }

    /**
     * 分片上传
     *
     * @param uploadId   上传的id
     * @param cosKey     cos上传地址
     * @param input      上传的字节流
     * @param partNumber 片数
     * @throws IOException IOException
     */
    public PartETag uploadPartFile(String uploadId, String cosKey, InputStream input, int partNumber) throws IOException {
        COSClient cosClient = getCosClient();
        UploadPartRequest uploadPartRequest = new UploadPartRequest();
        uploadPartRequest.setUploadId(uploadId);
        uploadPartRequest.setInputStream(input);
        uploadPartRequest.setKey(cosKey);
        // For the ByteArrayInputStream chunks made by FileUtils.generateFileChunk, available() is
        // the chunk's full length. For example, the final chunk of a 25-byte file cut into 10-byte
        // chunks reports 5.
        uploadPartRequest.setPartSize(input.available());
        uploadPartRequest.setBucketName(cosProperties.getBucket());
        uploadPartRequest.setPartNumber(partNumber);
        UploadPartResult uploadPartResult;
        try {
            uploadPartResult = cosClient.uploadPart(uploadPartRequest);
        } finally {
            // The result is captured before shutdown, so the ETag stays readable after the client
            // is closed.
            cosClient.shutdown();
        }
        // Completion needs each part number paired with the ETag the server returned for it.
        return new PartETag(partNumber, uploadPartResult.getETag());
    }


    /**
     * 上传文件
     *
     * @param cosClient  客户端
     * @param uploadId   分块上传的id
     * @param cosKey     cos的存储地址
     * @param partETags  分块的信息
     */
    public void executeMultipartUploadFile(COSClient cosClient,String uploadId, String cosKey, List<PartETag > partETags) {
        // This does the same completion step as multipartUploadFile, but on a client the caller
        // supplies and must shut down.
        CompleteMultipartUploadRequest completeMultipartUploadRequest =
                new CompleteMultipartUploadRequest(cosProperties.getBucket(), cosKey, uploadId, partETags);
        cosClient.completeMultipartUpload(completeMultipartUploadRequest);
    }

    /**
     * 获取文件
     *
     * @param cosKey    key
     * @param separator 分割符
     * @return 获取文件的信息
     */
    private CosResponseVo getCosFileInfo(String cosKey, String separator) {
        // 用来列出对象
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
        // The listing uses cosKey as a prefix with the given delimiter and fetches only the first
        // page of up to totalSize keys. Keys below a deeper delimiter are grouped rather than
        // listed, and a longer key such as "docs/a.txt.bak" also matches the prefix "docs/a.txt".
        listObjectsRequest.setBucketName(cosProperties.getBucket());
        List<CosResponseVo> cosResponseVoList = new ArrayList<>();
        listObjectsRequest.setPrefix(cosKey);
        listObjectsRequest.setDelimiter(separator);
        listObjectsRequest.setMaxKeys(cosProperties.getTotalSize());
        ObjectListing objectListing = listObjects(listObjectsRequest);
        objectListing.getObjectSummaries().forEach(item-> {
            CosResponseVo cosResponseVo = new CosResponseVo();
            cosResponseVo.setKey(item.getKey());
            // getFileUrl opens and shuts down a separate client for every listed object.
            cosResponseVo.setUrl(getFileUrl(cosProperties.getBucket(), item.getKey()));
            cosResponseVo.setFileName(getFileName(cosResponseVo.getUrl()));
            cosResponseVo.setETag(item.getETag());
            cosResponseVo.setFileSize(item.getSize());
            cosResponseVo.setStorageType(item.getStorageClass());
            // Entries whose decoded file name is blank are dropped before the result is picked.
            if (StringUtils.isNotBlank(cosResponseVo.getFileName())) {
                cosResponseVoList.add(cosResponseVo);
            }
        });
        // The first kept entry is returned. When nothing matched, get(0) throws
        // IndexOutOfBoundsException.
        return cosResponseVoList.get(0);
    }

    /**
     * 获取文件
     *
     * @param cosKeyList    key
     * @param separator 分割符
     * @param preFix 文件名需包含的字符串
     * @return 获取文件列表
     */
    public List<CosResponseVo> getCosFileList(List<String> cosKeyList, String separator,String preFix) {
        // 用来列出对象
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
        // One request object is reused for every key. Prefix, delimiter and page size are reset
        // for each key, and the marker moves the listing forward page by page.
        listObjectsRequest.setBucketName(cosProperties.getBucket());
        List<CosResponseVo> cosResponseVoList = new ArrayList<>();
        cosKeyList.forEach(cosKey->{
            listObjectsRequest.setPrefix(cosKey);
            listObjectsRequest.setDelimiter(separator);
            listObjectsRequest.setMaxKeys(cosProperties.getTotalSize());
            // The loop fetches pages until the listing reports it is no longer truncated, passing
            // each page's next marker to the following request.
            for (;;){
                ObjectListing objectListing = listObjects(listObjectsRequest);
                objectListing.getObjectSummaries().forEach(item-> {
                    CosResponseVo cosResponseVo = new CosResponseVo();
                    cosResponseVo.setKey(item.getKey());
                    cosResponseVo.setUrl(getFileUrl(cosProperties.getBucket(), item.getKey()));
                    cosResponseVo.setFileName(getFileName(cosResponseVo.getUrl()));
                    cosResponseVo.setETag(item.getETag());
                    cosResponseVo.setFileSize(item.getSize());
                    cosResponseVo.setStorageType(item.getStorageClass());
                    // checkPrefix tests whether the name contains the string anywhere. For
                    // example, "v2" matches "report_v2.pdf" as well as "v2_report.pdf".
                    if (StringUtils.isNotBlank(cosResponseVo.getFileName()) && checkPrefix(cosResponseVo.getFileName(),preFix)) {
                        cosResponseVoList.add(cosResponseVo);
                    }
                });
                listObjectsRequest.setMarker(objectListing.getNextMarker());
                if (!objectListing.isTruncated()) {
                    break;
                }
            }
        });
        return cosResponseVoList;
    }

    /**
     * 列出一页对象，用完即关闭客户端
     *
     * @param listObjectsRequest 列举请求
     * @return 这一页的列表
     */
    private ObjectListing listObjects(ListObjectsRequest listObjectsRequest) {
        // Each page gets its own client, which is shut down once the page is returned.
        COSClient cosClient = getCosClient();
        try {
            return cosClient.listObjects(listObjectsRequest);
        } finally {
            cosClient.shutdown();
        }
    }

    /**
     * 判断文件名称是否包含指定字符串
     * @param fileName 文件名称
     * @param preFix 需包含的字符串
     * @return 是否满足条件
     */
    private boolean checkPrefix(String fileName, String preFix){
        // A blank preFix accepts every name.
        return StringUtils.isBlank(preFix) || fileName.contains(preFix);
    }

    /**
     * 获取文件的 url
     *
     * @param bucket 对应的bucket
     * @param cosKey cosKey
     * @return 文件的 url
     */
    public String  getFileUrl(String bucket, String cosKey) {
        // A client is opened just to build the URL and is closed before the URL is turned into a
        // string.
        COSClient cosClient = getCosClient();
        URL objectUrl;
        try {
            objectUrl = cosClient.getObjectUrl(bucket, cosKey);
        } finally {
            cosClient.shutdown();
        }
        return objectUrl.toString();
    }

    /**
     * 根据 url 获取文件名称
     *
     * @param url 文件url
     * @return 文件名称
     */
    public String getFileName(String url) {
        String[] split = url.split("/");
        return URLDecoder.decode(split[split.length - 1], StandardCharsets.UTF_8);
    }

    /**
     * 生成 copyKey 映射关系
     *
     * @param sourceFolder 源文件夹
     * @param targetFolder 目标文件夹
     * @param fileNameList 文件名称列表
     * @return key 映射关系
     */
    public Map<String, String> generateCopyKey(String sourceFolder, String targetFolder, List<String> fileNameList) {
        // Each name maps a source key to a target key. For example, "src", "dst" and ["a.pdf"]
        // give "src/a.pdf" → "dst/a.pdf". A blank folder leaves just the name, and duplicate names
        // collapse into one entry.
        Map<String, String> cosKeyMap = new HashMap<>();
        fileNameList.forEach(item -> cosKeyMap.put(generateCosKey(item, sourceFolder),
                generateCosKey(item, targetFolder)));
        return cosKeyMap;
    }

    /**
     * 批量拷贝文件
     *
     * @param sourceFolder 需要拷贝的文件地址目录
     * @param targetFolder 目标文件夹
     * @param fileNameList 文件名称列表
     */
    public void batchCopyFileToFolder(String sourceFolder, String targetFolder, List<String> fileNameList) {
        // One transfer manager, with its thread pool of coolSize threads, serves the whole batch.
        // Copies run one at a time because shareFiles waits for each copy to finish. A failure
        // stops the remaining copies, but copies already done are kept, and HashMap order decides
        // which ones those are.
        TransferManager transferManager = createTransferManager();
        Map<String, String> copyKeyMap = generateCopyKey(sourceFolder, targetFolder, fileNameList);
        try {
            for (Map.Entry<String, String> entry : copyKeyMap.entrySet()) {
                // shareFiles answers null for a copy that failed; the batch then fails too.
                if (shareFiles(transferManager, entry.getKey(), entry.getValue()) == null) {
                    throw new CosClientException("share file fail: " + entry.getKey());
                }
            }
        } finally {
            shutdownTransferManager(transferManager);
        }
    }

    /**
     * 拷贝文件
     *
     * @param transferManager transferManager
     * @param sourceCosKey    需要分享的文件路径
     * @param targetCosKey    分享的路径
     */
    public CopyResult shareFiles(TransferManager transferManager, String sourceCosKey, String targetCosKey) {

        // Source and target are both in the configured bucket, so only the key changes.
        CopyObjectRequest copyObjectRequest = new CopyObjectRequest(cosProperties.getBucket(),
                sourceCosKey, cosProperties.getBucket(), targetCosKey);
        // 设置目标对象的属性
        ObjectMetadata objectMetadata = new ObjectMetadata();
        copyObjectRequest.setNewObjectMetadata(objectMetadata);
        // 调用异步接口
        Copy copy = transferManager.copy(copyObjectRequest);
        CopyResult copyResult = null;
        // 高级接口会返回一个异步结果Copy
        // 可同步的调用 waitForCopyResult 等待复制结束, 成功返回 CopyResult, 失败抛出异常
        try {
            // The wait blocks until the copy ends. Any exception is logged and turned into a null
            // result here instead of being thrown.
            copyResult = copy.waitForCopyResult();
        } catch (Exception e) {
            log.error("share file fail: {} ", e.getMessage());
        }
        return copyResult;
    }

    /**
     * 列举存储桶
     * 此方法需要有相关权限
     *
     * @return 存储桶列表
     * @throws CosClientException CosClientException
     */
    public List<Bucket> listBuckets() throws CosClientException {
        // Uses a dedicated client that is closed even when the listing throws.
        COSClient cosClient = getCosClient();
        try {
            return cosClient.listBuckets();
        } finally {
            cosClient.shutdown();
        }
    }

    /**
     * 删除对象
     *
     * @param bucketName 存储桶名称
     * @param fileName   需要删除的文件的 key
     * @throws CosClientException 删除异常
     */
    public void deleteObject(String bucketName, String fileName) throws CosClientException {
        // The bucket name is used exactly as passed, unlike the other methods that call
        // cosProperties.getBucket(), so callers must supply the full "<bucket>-<appId>" form.
        COSClient cosClient = getCosClient();
        try {
            cosClient.deleteObject(bucketName, fileName);
        } finally {
            cosClient.shutdown();
        }
    }

    /**
     * 获取文件的类型
     * @param name 文件名称
     * @return 获取文件的类型
     */
    public String getMediaType(String name){
        // The suffix is the text after the last '.'. For example, "archive.tar.gz" gives "gz", and
        // a name without a dot is used whole because lastIndexOf returns -1. A suffix
        // MediaTypeEnum does not know throws BusinessException 90001.
        String fileType = name.substring(name.lastIndexOf('.') + 1);
        Optional<String> mediaType = MediaTypeEnum.getMediaTypeBySuffix(fileType);
        if (mediaType.isPresent()) {
            return mediaType.get();
        }
        throw new BusinessException(90001,"上传文件类型错误");
    }
}
