package com.garravan.integration.directory.dto;

import com.garravan.integration.tpm.entity.trading.Parameter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Parameter group.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParameterGroup {

    private String parameterGroupID;
    private Parameter parameter;
}
