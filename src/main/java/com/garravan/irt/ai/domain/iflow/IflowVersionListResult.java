package com.garravan.irt.ai.domain.iflow;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Version history of one iFlow, newest first; when the iFlow could not be resolved uniquely only
 * the resolution status and the candidates are set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IflowVersionListResult {

    private IflowResolutionResult.Status resolutionStatus;
    private List<NameSuggestion> candidates;
    private String iflowName;
    private String trackedObjectId;
    private String groupId;
    private String agentId;
    private List<IflowVersionEntry> versions;
}
