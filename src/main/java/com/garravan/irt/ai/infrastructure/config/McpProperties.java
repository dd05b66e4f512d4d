package com.garravan.irt.ai.infrastructure.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the MCP server under {@code irt.mcp}.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "irt.mcp")
public class McpProperties {

    /**
     * Origins a browser may call the MCP endpoint from; empty allows every origin.
     */
    private List<String> allowedOrigins = new ArrayList<>();

    /**
     * The allowed origins trimmed, without blanks and duplicates.
     */
    public Set<String> getAllowedOriginsSet() {
        Set<String> origins = new LinkedHashSet<>();
        if (allowedOrigins != null) {
            for (String origin : allowedOrigins) {
                if (StringUtils.isNotBlank(origin)) {
                    origins.add(origin.trim());
                }
            }
        }
        return Set.copyOf(origins);
    }
}
