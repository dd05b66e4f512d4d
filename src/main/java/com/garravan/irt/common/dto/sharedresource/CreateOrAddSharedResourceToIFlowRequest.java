/*
 * Carries a request to attach a shared resource to an integration flow, either by adding it to an
 * existing resource or by creating a new one. The integration flow is identified by id, name,
 * group and package. The request is Serializable and gets its accessors from Lombok, apart from
 * the two iFlow properties.
 */
package com.garravan.irt.common.dto.sharedresource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.model.Agent;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class CreateOrAddSharedResourceToIFlowRequest implements Serializable {

    private String integrationFlowId;
    private String sharedResourceId;
    private String resourceId;
    /**
     * Both mode flags default to false, and they keep that value when the JSON leaves them out.
     */
    private boolean addToExistedResource = false;
    private boolean createNewResource = false;
    private String newResourceName;
    private String sourcePiTrackedObjectId;
    @JsonProperty("iflowName")
    private String iFlowName;
    private String packageTechnicalName;
    @JsonProperty("iflowGroupId")
    private String iFlowGroupId;
    private String sharedResourceGroupId;
    private String resourceGroupId;
    /**
     * Because this field is not transient, Java serialization of the request also serializes the
     * Agent.
     */
    private Agent agent;
    /**
     * These option defaults (true, true, false) apply whenever the JSON does not set them.
     */
    private boolean useSharedPrefix = true;
    private boolean defineExtensionAutomatically = true;
    private boolean synchronizeSharedResource = false;

    /**
     * Lombok does not generate accessors that already exist, so these hand-written ones take over.
     * They carry the same JSON name as the field, which keeps reading and writing on "iflowName"
     * and "iflowGroupId".
     */
    @JsonProperty("iflowName")
    public String getIFlowName() {
        return iFlowName;
    }

    @JsonProperty("iflowName")
    public void setIFlowName(String iFlowName) {
        this.iFlowName = iFlowName;
    }

    @JsonProperty("iflowGroupId")
    public String getIFlowGroupId() {
        return iFlowGroupId;
    }

    @JsonProperty("iflowGroupId")
    public void setIFlowGroupId(String iFlowGroupId) {
        this.iFlowGroupId = iFlowGroupId;
    }
}
