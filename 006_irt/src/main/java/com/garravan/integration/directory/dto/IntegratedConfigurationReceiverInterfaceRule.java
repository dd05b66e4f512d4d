package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Integrated configuration receiver interface rule.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegratedConfigurationReceiverInterfaceRule {

    private String mapping;
    private String operation;
    private String interface_;
    private MappingParameters mappingParameters;
    private Condition condition;
}
