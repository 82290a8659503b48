/*
 * Starts the Spring Boot application, turns on @Async method execution, and registers the
 * @ConfigurationProperties classes found by scanning from this package, such as the my settings.
 */
package com.zd.dockerceping;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@ConfigurationPropertiesScan
@SpringBootApplication
public class DockerCepingApplication {

    public static void main(String[] args) {
        SpringApplication.run(DockerCepingApplication.class, args);
    }
}
