package com.garravan.irt.ai.domain.iflow;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Differences between two versions of one iFlow.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IflowDiffResult {

    private String sourceVersionId;
    private String targetVersionId;
    private String iflowName;
    private List<DiffPart> changedParts;
}
