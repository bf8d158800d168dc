package cn.belrilia.common.util;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * 读取 classpath 下的 properties 文件
 */
public class PropertiesLoader {
    private final Properties properties;

    public PropertiesLoader(String resourcesPath) {
        try {
            properties = PropertiesLoaderUtils.loadAllProperties(resourcesPath);
        } catch (IOException e) {
            throw new IllegalStateException("加载配置文件失败: " + resourcesPath, e);
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
