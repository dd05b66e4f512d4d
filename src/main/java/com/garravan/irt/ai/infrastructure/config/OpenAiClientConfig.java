package com.garravan.irt.ai.infrastructure.config;

import java.time.Duration;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Binds the AI and MCP settings and holds the retry timing of the OpenAI client.
 */
@Configuration
@EnableConfigurationProperties({AiProperties.class, McpProperties.class})
public class OpenAiClientConfig {

    /**
     * First wait before a retryable OpenAI call is repeated; later waits grow exponentially.
     */
    public static final Duration INITIAL_BACKOFF_DURATION = Duration.ofSeconds(2);

    /**
     * Longest wait between two attempts.
     */
    public static final Duration MAX_BACKOFF_DURATION = Duration.ofSeconds(30);
}
