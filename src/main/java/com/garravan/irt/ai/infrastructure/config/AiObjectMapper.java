package com.garravan.irt.ai.infrastructure.config;

import org.springframework.stereotype.Component;

import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Spring-managed {@link JsonMapper} that writes dates as text rather than timestamps.
 */
@Component
public class AiObjectMapper extends JsonMapper {

    public AiObjectMapper() {
        // Dates are written as text, for example ISO strings, instead of numeric timestamps.
        super(JsonMapper.builder().disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS));
    }
}
