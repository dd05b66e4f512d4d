package com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.RenameIFlowResourceRequest;
import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.Getter;
import lombok.Setter;

/**
 * State of one iFlow resource renaming process, kept in the Hazelcast map
 * "renameIFlowResourceProcessMap" under its id.
 */
@Getter
@Setter
public class RenameIFlowResourceProcess extends AbstractProgressResult {

    private Stage stage;
    private RenameIFlowResourceRequest initialRequest;
    private String agentId;
    private String iFlowName;
    private String oldResourceName;
    private String newResourceName;
    private boolean finished;
    private String errorMessage;

    public RenameIFlowResourceProcess(String processId, String organizationId) {
        super(processId, organizationId);
    }

    /**
     * The last two values are terminal outcomes, the others progress steps.
     */
    public enum Stage {
        INITIAL_SYNCHRONIZATION,
        RENAMING_RESOURCE,
        POST_SYNCHRONIZATION,
        RESOURCE_IS_RENAMED_SUCCESSFULLY,
        RENAMING_OF_RESOURCE_FAILED
    }
}
