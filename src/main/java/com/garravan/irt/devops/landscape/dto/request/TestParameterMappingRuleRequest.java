package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A parameter mapping rule tried on a sample value; for queue names, the landscape whose target
 * systems the result is checked against.
 */
@Getter
@Setter
@ToString
public class TestParameterMappingRuleRequest {

    private ParameterMappingRule parameterMappingRule;
    private String testValue;
    private String landscapeId;
}
