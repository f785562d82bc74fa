/*
 * Lists the file suffixes accepted for upload and the media type sent for each, and looks a type
 * up by suffix. The lookup scans the constants in declaration order, compares case-insensitively
 * and returns the first match. So "PNG" and "png" both give image/png, while an unknown or null
 * suffix gives an empty Optional. JPG and JPEG are separate constants with the same type.
 */
package com.example.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * 允许上传的文件后缀与其媒体类型
 */
public enum MediaTypeEnum {
    PDF("pdf", "application/pdf"),
    DOC("doc", "application/msword"),
    DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    XLS("xls", "application/vnd.ms-excel"),
    XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    PPT("ppt", "application/vnd.ms-powerpoint"),
    PPTX("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
    TXT("txt", "text/plain"),
    CSV("csv", "text/csv"),
    JPG("jpg", "image/jpeg"),
    JPEG("jpeg", "image/jpeg"),
    PNG("png", "image/png"),
    GIF("gif", "image/gif"),
    BMP("bmp", "image/bmp"),
    ZIP("zip", "application/zip"),
    RAR("rar", "application/vnd.rar");

    /**
     * 文件后缀
     */
    private final String suffix;
    /**
     * 媒体类型
     */
    private final String mediaType;

    MediaTypeEnum(String suffix, String mediaType) {
        this.suffix = suffix;
        this.mediaType = mediaType;
    }

    /**
     * 根据后缀获取媒体类型，忽略大小写
     *
     * @param suffix 文件后缀
     * @return 媒体类型，未知后缀为空
     */
    public static Optional<String> getMediaTypeBySuffix(String suffix) {
        return Arrays.stream(values()).filter(item -> item.suffix.equalsIgnoreCase(suffix))
                .map(item -> item.mediaType).findFirst();
    }
}
