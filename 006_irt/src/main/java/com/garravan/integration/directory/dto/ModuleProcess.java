package com.garravan.integration.directory.dto;

import java.io.Serializable;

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
public class ModuleProcess implements Serializable {

    private ParameterGroup parameterGroup;
}
