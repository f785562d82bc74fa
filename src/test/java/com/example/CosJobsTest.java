/*
 * Runs end-to-end checks of the upload, list, copy, delete and bucket tasks, both through the
 * example application over HTTP and through the injected beans directly. They run against a local
 * COS server process that is started once before all tests and stopped after them. That process
 * keeps objects in memory for the whole class, so each test works under its own folder prefix.
 * After every test, no SDK idle-connection monitor thread may still be running, which holds only
 * if each task shut its COSClient down.
 */
package com.example;

import com.example.config.CosProperties;
import com.example.txdocking.CosUtils;
import com.example.txdocking.FileUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.http.IdleConnectionMonitorThread;
import com.qcloud.cos.model.PartETag;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import javax.servlet.MultipartConfigElement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 各项任务经示例应用（HTTP）与其 Spring 上下文中的 bean 完成，COS 由 stubs/CosStandIn.java 替身提供。
 * 测试中把大小设小：超过 16KB 分块上传、分块复制。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "maxwell.config.upload.single-file-size=64KB", "maxwell.config.upload.total-file-size=96KB",
        "maxwell.config.cos.multi-max-size=16384", "maxwell.config.cos.multi-size=8192",
        "maxwell.config.cos.total-size=2"})
class CosJobsTest {
    // Shared by all tests; objects stored by one test stay visible to later ones until stopStandIn
    // destroys the process.
    private static Process standIn;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private MultipartConfigElement multipartConfig;

    @Autowired
    private CosProperties cosProperties;

    @Autowired
    private FileUtils fileUtils;

    @Autowired
    private CosUtils cosUtils;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Runs the stub as a single source file with the same JDK as the tests; the relative path
        // needs the project root as working directory.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CosStandIn.java")
                .redirectErrorStream(true).redirectOutput(new File("target/cos-stand-in.log")).start();
        // Polls until the port accepts a connection: 301 attempts 100 ms apart, about 30 seconds,
        // after which the last connection error fails the whole class.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    /** 每项任务用过的 COSClient 都已关闭，其空闲连接监控线程随之结束 */
    @AfterEach
    void everyCosClientIsShutDown() throws InterruptedException {
        // Checks every live thread in the JVM, so a client left open by any earlier task also
        // fails here; each monitor thread gets up to 5 s to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof IdleConnectionMonitorThread) {
                thread.join(5000);
                assertFalse(thread.isAlive(), "a COSClient was not shut down");
            }
        }
    }

    @Test
    void wiringBindsKeysAndRegistersBeans() {
        // The size strings bind in binary units: 64KB is 64 * 1024 = 65536 bytes and 96KB is
        // 98304.
        assertEquals(64 * 1024, multipartConfig.getMaxFileSize());
        assertEquals(96 * 1024, multipartConfig.getMaxRequestSize());
        assertEquals("files-1250000000", cosProperties.getBucket());
        assertEquals(16384, cosProperties.getMultiMaxSize());
    }

    @Test
    void servletContainerRefusesOversizedUploads() {
        // 80 KB is over the 64 KB per-file limit, so the request fails while its multipart body is
        // parsed; the test expects a 500 whose message names the file-size exception.
        ResponseEntity<JsonNode> tooLargeFile = upload("limits", "big.txt", bytes(80 * 1024));
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, tooLargeFile.getStatusCode());
        assertTrue(tooLargeFile.getBody().get("message").asText().contains("impl.FileSizeLimitExceededException"));

        // Two 50 KB files each pass the per-file limit, but together they make 100 KB, over the 96
        // KB request limit.
        MultiValueMap<String, Object> twoParts = new LinkedMultiValueMap<>();
        twoParts.add("file", file("a.txt", bytes(50 * 1024)));
        twoParts.add("file", file("b.txt", bytes(50 * 1024)));
        ResponseEntity<JsonNode> tooLargeRequest = rest.postForEntity("/files", twoParts, JsonNode.class);
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, tooLargeRequest.getStatusCode());
        assertTrue(tooLargeRequest.getBody().get("message").asText().contains("impl.SizeLimitExceededException"));
        assertEquals(0, list("limits/", null).size());
    }

    @Test
    void generateFileCachesUploadUnderTempDir() throws IOException {
        // The original name holds both a slash and a backslash path part. The test expects both to
        // be stripped, so the cached file sits directly in the temp directory, named by 14 digits,
        // 32 hex characters and notes.txt joined by underscores.
        File file = fileUtils.generateFile(new MockMultipartFile("file", "../dir\\notes.txt", null, bytes(10)));
        assertEquals(new File(System.getProperty("user.dir") + cosProperties.getTempFileDir()).getCanonicalFile(),
                file.getParentFile().getCanonicalFile());
        assertTrue(file.getName().matches("\\d{14}_[0-9a-f]{32}_notes\\.txt"), file.getName());
        // A second file with the same name must get a different local file and leave the first
        // file's 10 bytes intact; both are deleted here because generateFile leaves them in place.
        File sameName = fileUtils.generateFile(new MockMultipartFile("file", "notes.txt", null, bytes(20)));
        assertNotEquals(file, sameName);
        assertEquals(10, Files.size(file.toPath()));
        Files.delete(file.toPath());
        Files.delete(sameName.toPath());
    }

    @Test
    void smallUploadIsOnePutAndDropsLocalFile() throws Exception {
        byte[] data = bytes(1000);
        JsonNode stored = upload("small", "a b.txt", data).getBody();
        assertEquals("small/a b.txt", stored.get("key").asText());
        assertEquals("https://files-1250000000.cos.ap-guangzhou.myqcloud.com/small/a%20b.txt", stored.get("url").asText());
        assertEquals("a b.txt", stored.get("fileName").asText());
        // Lombok names the getter for eTag getETag, which Jackson turns into the property etag.
        // 1000 bytes is under the 16384-byte threshold, so the ETag is the plain MD5.
        assertEquals(md5(data), stored.get("etag").asText());
        assertEquals(1000, stored.get("fileSize").asLong());
        assertNoCachedFile("a b.txt");
    }

    @Test
    void largeUploadIsMultipartAndStoresExactBytes() throws Exception {
        // 40967 bytes split at 16384 give parts of 16384, 16384 and 8199 bytes, so the expected
        // ETag ends in -3.
        byte[] data = bytes(40 * 1024 + 7);
        JsonNode stored = upload("large", "big.pdf", data).getBody();
        assertEquals(data.length, stored.get("fileSize").asLong());
        assertEquals(multipartETag(data, 16384), stored.get("etag").asText());
        assertNoCachedFile("big.pdf");
    }

    @Test
    void unknownSuffixIsRefusedBeforeSending() {
        // exe has no MediaTypeEnum constant, so the upload is refused with code 90001, answered
        // with 400, and nothing is stored.
        ResponseEntity<JsonNode> refused = upload("refused", "tool.exe", bytes(10));
        assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
        assertEquals(90001, refused.getBody().get("code").asInt());
        assertEquals(0, list("refused/", null).size());
    }

    @Test
    void listingPagesPastMaxKeysAndFiltersNames() {
        for (String name : List.of("photo.png", "report-1.txt", "report-2.txt")) {
            upload("listing", name, bytes(10));
        }
        // Of the three objects under listing/, only the two whose names contain report come back,
        // in key order.
        JsonNode found = list("listing/", "report");
        assertEquals(2, found.size());
        assertEquals("listing/report-2.txt", found.get(1).get("key").asText());
        // Expects getFileUrl to reject the bucket name Bad_Bucket with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> cosUtils.getFileUrl("Bad_Bucket", "listing/photo.png"));
    }

    @Test
    void batchCopyCopiesSmallAndMultipartFiles() throws Exception {
        byte[] small = bytes(100);
        // 30720 bytes is over 16384, so the copy is expected to be multipart in 8192-byte parts:
        // three of 8192 and one of 6144, giving an ETag ending in -4. The 100-byte file copies as
        // one object and keeps its plain MD5.
        byte[] large = bytes(30 * 1024);
        upload("copy-from", "a.txt", small);
        upload("copy-from", "b.pdf", large);
        rest.postForEntity("/files/copy?source=copy-from&target=copy-to&names=a.txt,b.pdf", null, Void.class);
        JsonNode copied = list("copy-to/", null);
        assertEquals(2, copied.size());
        assertEquals(md5(small), copied.get(0).get("etag").asText());
        assertEquals(multipartETag(large, 8192), copied.get(1).get("etag").asText());
        // A missing source is expected to give 500, not the 400 that the application gives for a
        // BusinessException.
        ResponseEntity<JsonNode> missing = rest.postForEntity("/files/copy?source=copy-from&target=copy-to&names=missing.txt", null, JsonNode.class);
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, missing.getStatusCode());
    }

    @Test
    void listsBuckets() {
        assertEquals("files-1250000000", rest.getForObject("/buckets", JsonNode.class).get(0).get("name").asText());
    }

    @Test
    void deletesObject() {
        upload("delete", "gone.txt", bytes(10));
        rest.delete("/files?key=delete/gone.txt");
        assertEquals(0, list("delete/", null).size());
    }

    @Test
    void executeMultipartUploadFileCompletesFromPartETags() throws Exception {
        // 20480 bytes in 8192-byte chunks are 8192, 8192 and 4096, three parts.
        byte[] data = bytes(20 * 1024);
        File file = File.createTempFile("parts", ".pdf");
        Files.write(file.toPath(), data);
        COSClient cosClient = cosUtils.getCosClient();
        // Calls follow the multipart order: initiate to get an uploadId, upload every chunk to
        // collect part ETags, then complete with them.
        String uploadId = cosUtils.getUploadId(cosClient, "parts/whole.pdf", file).getUploadId();
        List<PartETag> partETags = cosUtils.getPartETagList(FileUtils.generateFileChunk(file, 8192), uploadId, "parts/whole.pdf");
        cosUtils.executeMultipartUploadFile(cosClient, uploadId, "parts/whole.pdf", partETags);
        // Needed because everyCosClientIsShutDown fails the test if this client's monitor thread
        // is still running.
        cosClient.shutdown();
        Files.delete(file.toPath());
        assertEquals(multipartETag(data, 8192), list("parts/", null).get(0).get("etag").asText());
    }

    private ResponseEntity<JsonNode> upload(String folder, String name, byte[] data) {
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", file(name, data));
        body.add("folder", folder);
        return rest.postForEntity("/files", body, JsonNode.class);
    }

    private JsonNode list(String key, String prefix) {
        return rest.getForObject("/files?key={key}&prefix={prefix}", JsonNode.class, key, prefix);
    }

    private void assertNoCachedFile(String name) {
        String[] cached = new File(System.getProperty("user.dir") + cosProperties.getTempFileDir()).list();
        // A missing directory gives null from list(), which passes; otherwise no cached name may
        // end in an underscore plus the original name, the pattern that generateFile produces.
        assertFalse(cached != null && List.of(cached).stream().anyMatch(cachedName -> cachedName.endsWith("_" + name)));
    }

    private static ByteArrayResource file(String name, byte[] data) {
        // Without a file name the part would go out as a plain form field; returning one makes it
        // a file part with that name.
        return new ByteArrayResource(data) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the content reproducible: the same size always gives the
        // same bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    /** 分块对象的 ETag：各分块 MD5 拼接后的 MD5 加 "-分块数" */
    private static String multipartETag(byte[] data, int partSize) throws Exception {
        MessageDigest partDigests = MessageDigest.getInstance("MD5");
        int parts = 0;
        // Example: 20480 bytes at 8192 give three part digests; empty data gives the MD5 of no
        // bytes followed by -0.
        for (int from = 0; from < data.length; from += partSize, parts++) {
            partDigests.update(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, from, Math.min(from + partSize, data.length))));
        }
        return HexFormat.of().formatHex(partDigests.digest()) + "-" + parts;
    }

    private static String md5(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }
}
