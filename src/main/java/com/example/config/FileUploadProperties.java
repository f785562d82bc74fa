/*
 * Holds the two upload size strings under maxwell.config.upload, one for each file and one for the
 * whole request. FileUploadConfig parses them with DataSize into the servlet multipart limits.
 */
package com.example.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "maxwell.config.upload", ignoreUnknownFields = true)
public class FileUploadProperties {
    /**
     * 单个文件最大大小
     */
    private String singleFileSize;
    /**
     * 总共上传最大大小
     */
    private String totalFileSize;

    public void setSingleFileSize(String singleFileSize) {
        this.singleFileSize = singleFileSize;
    }

    public void setTotalFileSize(String totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public String getSingleFileSize() {
        return singleFileSize;
    }

    public String getTotalFileSize() {
        return totalFileSize;
    }
}
