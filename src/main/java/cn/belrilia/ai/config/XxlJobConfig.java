/*
 * Registers the xxl-job executor bean only when property xxljob.switch equals on; otherwise no
 * executor exists. Every executor setting is read from the xxl-job-executor.properties file rather
 * than from the Spring environment.
 */
package cn.belrilia.ai.config;

import cn.belrilia.common.util.PropertiesLoader;

import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * xxl-job config
 */
@Slf4j
@Configuration
public class XxlJobConfig {

    @Bean
    @ConditionalOnProperty(prefix = "xxljob", name = "switch", havingValue = "on")
    public XxlJobSpringExecutor xxlJobExecutor() {
        // Settings come through PropertiesLoader from this named file, so Spring property sources
        // and overrides are not consulted for any of them.
        PropertiesLoader xxlJobProp = new PropertiesLoader("xxl-job-executor.properties");
        log.info(">>>>>>>>>>> xxl-job config init.");
        XxlJobSpringExecutor xxlJobSpringExecutor = new XxlJobSpringExecutor();
        xxlJobSpringExecutor.setAdminAddresses(xxlJobProp.getProperty("xxl.job.admin.addresses"));
        xxlJobSpringExecutor.setAccessToken(xxlJobProp.getProperty("xxl.job.accessToken"));
        xxlJobSpringExecutor.setAppname(xxlJobProp.getProperty("xxl.job.executor.appname"));
        xxlJobSpringExecutor.setAddress(xxlJobProp.getProperty("xxl.job.executor.address"));
        xxlJobSpringExecutor.setIp(xxlJobProp.getProperty("xxl.job.executor.ip"));
        // Port and log retention are parsed with Integer.valueOf; a value that is not a decimal
        // integer throws NumberFormatException, so bean creation and with it startup fail.
        xxlJobSpringExecutor.setPort(Integer.valueOf(xxlJobProp.getProperty("xxl.job.executor.port")));
        xxlJobSpringExecutor.setLogPath(xxlJobProp.getProperty("xxl.job.executor.logpath"));
        xxlJobSpringExecutor.setLogRetentionDays(Integer.valueOf(xxlJobProp.getProperty("xxl.job.executor.logretentiondays")));
        return xxlJobSpringExecutor;
    }

}
