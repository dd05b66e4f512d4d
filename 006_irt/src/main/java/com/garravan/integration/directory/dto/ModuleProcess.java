package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Module process.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModuleProcess {

    private ParameterGroup parameterGroup;
}
