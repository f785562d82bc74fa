/*
 * Enables both property classes. It turns the upload size settings into the servlet multipart
 * limits, and it supplies FileUtils and CosUtils beans when the context does not already hold
 * them. The multipart element is built from values bound before this configuration's beans are
 * created, so the limits follow the maxwell.config.upload settings at startup.
 */
package com.example.config;

import com.example.txdocking.CosUtils;
import com.example.txdocking.FileUtils;

import javax.servlet.MultipartConfigElement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.MultipartConfigFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.unit.DataSize;

@Configuration
@EnableConfigurationProperties({FileUploadProperties.class, CosProperties.class})
public class FileUploadConfig {
    // This is the only source of the two size strings used below.
    @Autowired
    private FileUploadProperties fileUploadProperties;

    /**
     * 文件上传配置
     *
     * @return MultipartConfigElement
     */
    @Bean
    public MultipartConfigElement multipartConfigElement() {
        MultipartConfigFactory factory = new MultipartConfigFactory();
        //单个数据大小
        factory.setMaxFileSize(DataSize.parse(fileUploadProperties.getSingleFileSize()));
        /// 总上传数据大小
        factory.setMaxRequestSize(DataSize.parse(fileUploadProperties.getTotalFileSize()));
        return factory.createMultipartConfig();
    }

    // This bean is registered only when no other FileUtils bean exists, so an application can
    // supply its own instead.
    @ConditionalOnMissingBean
    @Bean
    public FileUtils fileUtils() {
        return new FileUtils();
    }

    // This follows the same rule for CosUtils: a CosUtils bean defined elsewhere takes precedence
    // over this one.
    @ConditionalOnMissingBean
    @Bean
    public CosUtils cosUtils() {
        return new CosUtils();
    }
}
