/*
 * Binds the settings under maxwell.config.cos: account credentials, region, bucket, retry count,
 * listing page size, transfer thread count and the part-size thresholds that CosUtils reads on
 * every call. The large-file threshold defaults to 10 MiB (1024 * 1024 * 10 bytes) when it is not
 * set.
 */
package com.example.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@ConfigurationProperties(prefix = "maxwell.config.cos", ignoreUnknownFields = true)
public class CosProperties {
    /**
     * 腾讯云账户appId 必填
     */
    private String appId;
    /**
     * 腾讯云账户的秘钥ID 必填
     */
    private String secretId;
    /**
     * 腾讯云账户的秘钥key 必填
     */
    private String secretKey;
    /**
     * 地区
     */
    private String region;
    /**
     * 账户对应的桶
     */
    private String bucket;
    /**
     * 重试次数
     */
    private Integer retryTime;
    /**
     * 列举文件时单次返回的最大文件数量
     */
    private Integer totalSize;
    /**
     * 创建 transferManager的总线程数
     */
    private Integer coolSize;
    /**
     * 大文件配置 分块大小
     */
    private long multiSize;
    /**
     * 大文件配置 超过此大小按照大文件传输
     */
    private long multiMaxSize = 1024 * 1024 * 10;
    /**
     * 本地的缓存文件
     */
    private String tempFileDir;

    /**
     * Lombok's generated getter is replaced here, so every COS request in CosUtils sends the
     * combined name. For example, bucket "files" and appId "123" give "files-123". A null bucket
     * or appId makes this throw NullPointerException.
     */
    public String getBucket() {
        return bucket.concat("-".concat(appId));
    }
}
