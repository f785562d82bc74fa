package com.example.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * COS 中文件的信息
 */
@Getter
@Setter
public class CosResponseVo {
    /**
     * 文件在 COS 中的 key
     */
    private String key;
    /**
     * 文件的 url
     */
    private String url;
    /**
     * 文件名称
     */
    private String fileName;
    /**
     * 文件的 ETag
     */
    private String eTag;
    /**
     * 文件大小，单位字节
     */
    private long fileSize;
    /**
     * 存储类型
     */
    private String storageType;
}
