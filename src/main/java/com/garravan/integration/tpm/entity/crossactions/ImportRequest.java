package com.garravan.integration.tpm.entity.crossactions;

import java.util.List;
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
    private List<TaskInputItem> taskInput;
    private Map<String,String> taskParameters;

    /**
     * One uploaded file the import task reads, named by its upload id.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TaskInputItem {

        private String id;
        private String uniqueId;
        private String artifactType;
        private String displayName;
        private String semanticVersion;
    }
}
