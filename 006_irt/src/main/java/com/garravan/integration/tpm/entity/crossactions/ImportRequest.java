package com.garravan.integration.tpm.entity.crossactions;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Import request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportRequest {

    private String action;
    private String description;
    private String taskInput;
    private Map<String,String> taskParameters;
}
