package com.garravan.irt.devops.landscape.dto.response;

import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The default parameter mapping rules of a platform, for binary or composite landscapes.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DefaultParameterMappingRules {

    private Platform platform;
    private boolean binary;
    private ParameterMappingRules rules;
}
