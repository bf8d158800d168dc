/*
 * Boots the Spring context as a non-web process, with Dubbo exporting the annotated services and
 * with transaction management and AspectJ proxies switched on.
 */
package cn.belrilia.ai;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableDubbo
@SpringBootApplication
@EnableTransactionManagement
@EnableAspectJAutoProxy
public class BailianAiApplication {
    public static void main(String[] args) {
        // The app is built explicitly rather than through SpringApplication.run so that the web
        // type can be set before startup.
        SpringApplication app = new SpringApplication(BailianAiApplication.class);
        // 强制关闭web功能
        app.setWebApplicationType(WebApplicationType.NONE);
        app.run(args);
    }
}
