/*
 * Reports progress for a create-or-add shared resource request. It carries the current Stage, the
 * request that started the operation and the resulting integration flow id. The request id and
 * organization id are passed to the progress superclass.
 */
package com.garravan.irt.common.dto.sharedresource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateOrAddSharedResourceToIFlowResult extends AbstractProgressResult {

    private Stage stage;

    private CreateOrAddSharedResourceToIFlowRequest initialRequest;

    /**
     * The field, the getter and the setter all use "iflowId", so the JSON name stays the same in
     * both directions.
     */
    @JsonProperty("iflowId")
    private String iFlowId;

    public CreateOrAddSharedResourceToIFlowResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    @JsonProperty("iflowId")
    public String getIFlowId() {
        return iFlowId;
    }

    @JsonProperty("iflowId")
    public void setIFlowId(String iFlowId) {
        this.iFlowId = iFlowId;
    }

    /**
     * The first five constants are working steps. The last four are outcomes: a success and a
     * failure for creating a resource, and a success and a failure for adding to an existing one.
     */
    public enum Stage {
        PREPARING_DATA_FOR_INITIAL_SYNCHRONIZATION,
        INITIAL_SYNCHRONIZATION,
        CREATING_RESOURCE,
        POST_SYNCHRONIZATION,
        LINKING_OBJECTS,
        SHARED_RESOURCE_IS_CREATED_SUCCESSFULLY,
        CREATION_OF_SHARED_RESOURCE_FAILED,
        SHARED_RESOURCE_IS_LINKED_SUCCESSFULLY,
        APPENDING_OF_SHARED_RESOURCE_FAILED
    }
}
