/*
 * COS 替身（stand-in）：腾讯云 COS 的一个本机内存替身，不是真正的 COS 服务，只供测试和示例应用使用。
 * 只实现本模块通过 COS SDK 发出的请求：上传、HEAD、列举、复制、分块上传与分块复制、删除、列举存储桶。
 * 简单上传的对象与分块的 ETag 是内容的 MD5，分块上传完成的对象是各分块 MD5 拼接后的 MD5 加 "-分块数"。
 * 不校验签名，数据只保存在内存里，进程结束即丢失。HTTP 层自己实现：JDK 的 HttpServer 会把响应头名改成
 * "Content-length" 这样的写法，而 SDK 按 "Content-Length" 原样查找头。
 *
 * 启动（在项目根目录，需 root 才能监听 443 端口）：java stubs/CosStandIn.java [桶名 ...]
 * 不给桶名时只有 files-1250000000；-Dregion= 设定列举存储桶时返回的地域，默认 ap-guangzhou。
 * 它以 stubs/cos-stand-in.p12 提供 TLS；SDK 所在的 JVM 需带 -Djdk.net.hosts.file=stubs/hosts 和
 * -Djavax.net.ssl.trustStore=stubs/cos-stand-in.p12（pom.xml 中已为测试和 spring-boot:run 配好）。
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CosStandIn {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String DEFAULT_TYPE = "application/octet-stream";
    private static final String REGION = System.getProperty("region", "ap-guangzhou");
    private static final Pattern PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter RFC_822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'",
            Locale.US).withZone(ZoneOffset.UTC);

    /** 桶名 -> (key -> 对象)，key 有序，便于列举 */
    private static final Map<String, NavigableMap<String, Blob>> BUCKETS = new ConcurrentHashMap<>();
    /** uploadId -> 进行中的分块上传 */
    private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();

    /** 对象或分块：内容、类型、ETag（内容的 MD5）和修改时间 */
    record Blob(byte[] data, String type, String eTag, Instant modified) {
        Blob(byte[] data, String type) {
            this(data, type, md5(data), Instant.now());
        }
    }

    record Upload(String bucket, String key, String type, Map<Integer, Blob> parts) {
    }

    /** 请求头名不区分大小写 */
    record Request(String method, URI uri, Map<String, String> headers, byte[] body) {
    }

    /** 响应头按给定的写法发出 */
    record Response(int status, Map<String, String> headers, byte[] body) {
    }

    /** 以 COS XML 错误作答的异常 */
    static class CosError extends RuntimeException {
        final int status;
        final String code;

        CosError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        for (String bucket : args.length > 0 ? args : new String[]{"files-1250000000"}) {
            BUCKETS.put(bucket, new ConcurrentSkipListMap<>());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/cos-stand-in.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        ExecutorService connections = Executors.newCachedThreadPool();
        try (ServerSocket server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("COS stand-in listening on https://127.0.0.1:443, buckets " + BUCKETS.keySet());
            while (true) {
                Socket socket = server.accept();
                connections.execute(() -> serve(socket));
            }
        }
    }

    /** 一个连接上依次处理 HTTP/1.1 请求（保持连接） */
    private static void serve(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream());
             OutputStream out = new BufferedOutputStream(socket.getOutputStream())) {
            for (String requestLine = line(in); requestLine != null && !requestLine.isEmpty(); requestLine = line(in)) {
                String[] parts = requestLine.split(" ");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
                    int colon = header.indexOf(':');
                    headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
                byte[] body = "chunked".equalsIgnoreCase(headers.get("Transfer-Encoding")) ? chunked(in)
                        : in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
                Response response;
                try {
                    response = handle(new Request(parts[0], URI.create(parts[1]), headers, body));
                } catch (CosError e) {
                    response = xml(e.status, "<Error><Code>" + e.code + "</Code><Message>" + escape(e.getMessage())
                            + "</Message></Error>");
                } catch (RuntimeException e) {
                    response = xml(500, "<Error><Code>InternalError</Code><Message>" + escape(String.valueOf(e))
                            + "</Message></Error>");
                }
                StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status()
                        + (response.status() < 300 ? " OK" : " Error") + "\r\n");
                response.headers().putIfAbsent("Content-Length", String.valueOf(response.body().length));
                response.headers().forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                if (!"HEAD".equals(parts[0])) {
                    out.write(response.body());
                }
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("COS stand-in: " + e);
        }
    }

    private static Response handle(Request request) {
        String host = request.headers().getOrDefault("Host", "").split(":")[0];
        if (host.startsWith("service.")) {
            return listBuckets();
        }
        String bucketName = bucketName(host);
        NavigableMap<String, Blob> bucket = bucket(bucketName);
        String key = request.uri().getPath().substring(1);
        Map<String, String> query = query(request.uri().getRawQuery());
        String method = request.method();
        if ("GET".equals(method) && key.isEmpty()) {
            return listObjects(bucketName, bucket, query);
        } else if ("HEAD".equals(method)) {
            Blob blob = bucket.get(key);
            if (blob == null) {
                return new Response(404, new LinkedHashMap<>(), new byte[0]);
            }
            Map<String, String> headers = objectHeaders(blob);
            headers.put("Content-Length", String.valueOf(blob.data().length));
            return new Response(200, headers, new byte[0]);
        } else if ("DELETE".equals(method)) {
            bucket.remove(key);
            return new Response(204, new LinkedHashMap<>(), new byte[0]);
        } else if ("POST".equals(method) && query.containsKey("uploads")) {
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            UPLOADS.put(uploadId, new Upload(bucketName, key,
                    request.headers().getOrDefault("Content-Type", DEFAULT_TYPE), new ConcurrentHashMap<>()));
            return xml(200, "<InitiateMultipartUploadResult><Bucket>" + bucketName + "</Bucket><Key>" + escape(key)
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if ("POST".equals(method) && query.containsKey("uploadId")) {
            Response response = complete(request, bucket, upload(query, bucketName, key));
            UPLOADS.remove(query.get("uploadId"));
            return response;
        } else if ("PUT".equals(method)) {
            return put(request, bucket, key, query, bucketName);
        }
        // A GET with a non-empty key, that is a download, ends here with 405 in this stub, while
        // COS answers GetObject with the object's content.
        throw new CosError(405, "MethodNotAllowed", method + " is not supported by the stand-in");
    }

    /** PUT：上传对象或分块，带 x-cos-copy-source 时为复制 */
    private static Response put(Request request, NavigableMap<String, Blob> bucket, String key,
                                Map<String, String> query, String bucketName) {
        String copySource = request.headers().get("x-cos-copy-source");
        byte[] data = request.body();
        Blob source = null;
        if (copySource != null) {
            int slash = copySource.indexOf('/');
            source = bucket(bucketName(copySource.substring(0, slash)))
                    .get(URLDecoder.decode(copySource.substring(slash + 1), StandardCharsets.UTF_8));
            if (source == null) {
                throw new CosError(404, "NoSuchKey", "The copy source does not exist");
            }
            data = source.data();
            String range = request.headers().get("x-cos-copy-source-range");
            if (range != null) {
                Matcher matcher = RANGE.matcher(range);
                if (!matcher.matches()) {
                    throw new CosError(400, "InvalidArgument", "Bad copy source range " + range);
                }
                data = Arrays.copyOfRange(data, Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) + 1);
            }
        }
        Blob blob;
        String result;
        if (query.containsKey("uploadId")) {
            blob = new Blob(data, null);
            upload(query, bucketName, key).parts().put(Integer.parseInt(query.get("partNumber")), blob);
            result = "CopyPartResult";
        } else {
            String type = request.headers().get("Content-Type");
            blob = new Blob(data, type != null ? type : source != null ? source.type() : DEFAULT_TYPE);
            bucket.put(key, blob);
            result = "CopyObjectResult";
        }
        if (source == null) {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("ETag", '"' + blob.eTag() + '"');
            return new Response(200, headers, new byte[0]);
        }
        return xml(200, "<" + result + "><ETag>\"" + blob.eTag() + "\"</ETag><LastModified>"
                + ISO.format(blob.modified()) + "</LastModified></" + result + ">");
    }

    /** POST ?uploadId：按请求中列出的分块顺序拼成对象 */
    private static Response complete(Request request, NavigableMap<String, Blob> bucket, Upload upload) {
        String body = new String(request.body(), StandardCharsets.UTF_8);
        Matcher matcher = PART.matcher(body.replace("&quot;", "").replace("\"", ""));
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        ByteArrayOutputStream partDigests = new ByteArrayOutputStream();
        int count = 0;
        for (; matcher.find(); count++) {
            // Parts of any size are joined here. COS requires every part but the last to be at
            // least 1 MB and refuses completion otherwise, so the small parts used by the tests
            // pass only in this stub.
            Blob part = upload.parts().get(Integer.parseInt(matcher.group(1)));
            if (part == null || !part.eTag().equals(matcher.group(2))) {
                throw new CosError(400, "InvalidPart", "Part " + matcher.group(1) + " was not uploaded with that ETag");
            }
            joined.writeBytes(part.data());
            partDigests.writeBytes(HexFormat.of().parseHex(part.eTag()));
        }
        // 与 COS 一样，分块对象的 ETag 是各分块 MD5 拼接后的 MD5 加 "-分块数"
        Blob blob = new Blob(joined.toByteArray(), upload.type(), md5(partDigests.toByteArray()) + "-" + count,
                Instant.now());
        bucket.put(upload.key(), blob);
        return xml(200, "<CompleteMultipartUploadResult><Location>" + request.headers().get("Host") + "/"
                + escape(upload.key()) + "</Location><Bucket>" + upload.bucket() + "</Bucket><Key>"
                + escape(upload.key()) + "</Key><ETag>\"" + blob.eTag() + "\"</ETag></CompleteMultipartUploadResult>");
    }

    /** GET bucket：按 prefix、delimiter、marker、max-keys 列举 */
    private static Response listObjects(String bucketName, NavigableMap<String, Blob> bucket, Map<String, String> query) {
        boolean url = "url".equals(query.get("encoding-type"));
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.getOrDefault("delimiter", "");
        String marker = query.getOrDefault("marker", "");
        // max-keys is used as sent with no upper bound, while COS caps a page at 1000 keys.
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
        StringBuilder entries = new StringBuilder();
        String last = null;
        int count = 0;
        boolean truncated = false;
        for (Map.Entry<String, Blob> entry : bucket.tailMap(marker, false).entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            int end = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String commonPrefix = end < 0 ? null : key.substring(0, end + delimiter.length());
            if (commonPrefix != null && (commonPrefix.equals(last) || commonPrefix.compareTo(marker) <= 0)) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            count++;
            if (commonPrefix != null) {
                last = commonPrefix;
                entries.append("<CommonPrefixes><Prefix>").append(encode(commonPrefix, url)).append("</Prefix></CommonPrefixes>");
            } else {
                last = key;
                Blob blob = entry.getValue();
                // Every object is listed with storage class STANDARD because a PUT's
                // x-cos-storage-class header is never read; COS stores and lists the class that
                // header requests.
                entries.append("<Contents><Key>").append(encode(key, url)).append("</Key><LastModified>")
                        .append(ISO.format(blob.modified())).append("</LastModified><ETag>\"").append(blob.eTag())
                        .append("\"</ETag><Size>").append(blob.data().length)
                        .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            }
        }
        return xml(200, "<ListBucketResult><Name>" + bucketName + "</Name><Prefix>" + encode(prefix, url)
                + "</Prefix><Marker>" + encode(marker, url) + "</Marker><MaxKeys>" + maxKeys + "</MaxKeys>"
                + "<IsTruncated>" + truncated + "</IsTruncated>"
                + (truncated ? "<NextMarker>" + encode(last, url) + "</NextMarker>" : "")
                + entries + "</ListBucketResult>");
    }

    /** GET service：列举存储桶 */
    private static Response listBuckets() {
        StringBuilder buckets = new StringBuilder();
        // Every bucket reports Instant.EPOCH as its creation date, and the owner is fixed, where
        // COS returns the bucket's real creation time and the account's owner.
        BUCKETS.keySet().stream().sorted().forEach(name -> buckets.append("<Bucket><Name>").append(name)
                .append("</Name><Location>").append(REGION).append("</Location><CreationDate>")
                .append(ISO.format(Instant.EPOCH)).append("</CreationDate></Bucket>"));
        return xml(200, "<ListAllMyBucketsResult><Owner><ID>stand-in</ID><DisplayName>stand-in</DisplayName>"
                + "</Owner><Buckets>" + buckets + "</Buckets></ListAllMyBucketsResult>");
    }

    /** "files-1250000000.cos.ap-guangzhou.myqcloud.com" 中的桶名 */
    private static String bucketName(String host) {
        return host.substring(0, Math.max(host.indexOf(".cos."), 0));
    }

    private static NavigableMap<String, Blob> bucket(String name) {
        NavigableMap<String, Blob> bucket = BUCKETS.get(name);
        if (bucket == null) {
            throw new CosError(404, "NoSuchBucket", "The specified bucket does not exist");
        }
        return bucket;
    }

    private static Upload upload(Map<String, String> query, String bucketName, String key) {
        Upload upload = UPLOADS.get(query.get("uploadId"));
        if (upload == null || !upload.bucket().equals(bucketName) || !upload.key().equals(key)) {
            throw new CosError(404, "NoSuchUpload", "The specified upload does not exist");
        }
        return upload;
    }

    private static Map<String, String> objectHeaders(Blob blob) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", blob.type());
        headers.put("ETag", '"' + blob.eTag() + '"');
        headers.put("Last-Modified", RFC_822.format(blob.modified()));
        return headers;
    }

    private static Response xml(int status, String body) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/xml");
        return new Response(status, headers, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** 读一行（去掉 CRLF），流结束时为 null */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** 读 chunked 编码的请求体 */
    private static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
             size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
            body.writeBytes(in.readNBytes(size));
            line(in);
        }
        for (String trailer = line(in); trailer != null && !trailer.isEmpty(); trailer = line(in)) {
            // 忽略尾部头
        }
        return body.toByteArray();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String encode(String text, boolean url) {
        return url ? URLEncoder.encode(text, StandardCharsets.UTF_8) : escape(text);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
