package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Interface determination rule.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InterfaceDeterminationRule {

    private String interface_;
    private String operation;
    private Condition condition;
    private String mapping;
    private MappingParameters mappingParameters;
}
