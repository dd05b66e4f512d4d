package com.garravan.irt.changetracking.iflowresourcemanagementprocess.api;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.RenameIFlowResourceRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.StartIFlowResourceRenamingProcessResult;

/**
 * Starts processes that change the resources (scripts, mappings, schemas ...) of iFlows on the
 * Cloud Integration tenant in the background.
 */
public interface IflowResourceManagementProcessApi {

    /**
     * Validates the request, starts the renaming process and returns its id.
     */
    StartIFlowResourceRenamingProcessResult renameIFlowResource(RenameIFlowResourceRequest renameIFlowResourceRequest);
}
