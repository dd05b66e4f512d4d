package com.garravan.irt.devops.landscape.dto.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The value a parameter mapping rule gives for a sample value.
 */
@Getter
@Setter
@ToString
public class TestParameterMappingRuleResponse {

    private String testTargetValue;
    private String queueNamesValidationMessage;
}
