package com.garravan.integration.tpm.entity.crossactions;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Import task result.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportTaskResult {

    private String overallTaskStatus;
    private List<String> logEntries;
}
