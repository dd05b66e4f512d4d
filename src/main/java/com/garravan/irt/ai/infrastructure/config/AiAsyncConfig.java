package com.garravan.irt.ai.infrastructure.config;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Turns on {@code @Async} and provides the executor for IO-bound background work (OpenAI calls,
 * documentation syncs): one virtual thread per task.
 */
@Configuration
@EnableAsync
public class AiAsyncConfig {

    @Bean(name = "ioAsyncExecutor")
    public Executor ioAsyncExecutor() {
        SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor("io-async-");
        executor.setVirtualThreads(true);
        return executor;
    }
}
