package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Process step.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessStep implements Serializable {

    private String moduleName;
    private ModuleTypeCode moduleType;
    private String parameterGroupID;
}
