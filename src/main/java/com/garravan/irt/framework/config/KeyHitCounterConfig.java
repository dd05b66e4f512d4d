package com.garravan.irt.framework.config;

import com.garravan.irt.framework.util.KeyHitCounter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Counters of work in progress.
 */
@Configuration
public class KeyHitCounterConfig {

    /**
     * Test messages queued for sending, per processing key.
     */
    @Bean("testMessageSendingCounter")
    public KeyHitCounter testMessageSendingCounter() {
        return new KeyHitCounter();
    }
}
