/*
 * Starts the Spring Boot application without web-services auto-configuration and keeps the running
 * context in a static field. This lets restart close that context and start a new one with the
 * same command-line arguments.
 */
package com.garravan.irt;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.webservices.autoconfigure.WebServicesAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication(exclude = WebServicesAutoConfiguration.class)
public class IrtApplication {
    private static ConfigurableApplicationContext context;

    public static void main(String[] args) {
        context = SpringApplication.run(IrtApplication.class, args);
    }

    public static void restart() {
        // The arguments are read while the old context is still open. The new non-daemon thread
        // keeps the JVM alive between close and the next run.
        ApplicationArguments args = context.getBean(ApplicationArguments.class);
        Thread thread = new Thread(() -> {
            context.close();
            context = SpringApplication.run(IrtApplication.class, args.getSourceArgs());
        });
        thread.setDaemon(false);
        thread.start();
    }
}
