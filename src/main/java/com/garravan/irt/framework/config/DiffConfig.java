package com.garravan.irt.framework.config;

import com.garravan.diff.core.DiffHelper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the payload comparison helper, which lives outside the scanned packages.
 */
@Configuration
public class DiffConfig {

    @Bean
    public DiffHelper diffHelper() {
        return new DiffHelper();
    }
}
