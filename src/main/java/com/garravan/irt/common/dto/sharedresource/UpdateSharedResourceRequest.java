/*
 * Carries the data for updating an existing shared resource. It identifies the resource, the
 * integration flow name, the package, the group ids and the Agent to use.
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
public class UpdateSharedResourceRequest implements Serializable {

    private String resourceId;

    @JsonProperty("iflowName")
    private String iFlowName;

    private String packageTechnicalName;
    private String sharedResourceGroupId;
    private String resourceGroupId;
    private Agent agent;

    /**
     * These explicit accessors replace Lombok's for this field and keep the JSON name "iflowName"
     * for both reading and writing.
     */
    @JsonProperty("iflowName")
    public String getIFlowName() {
        return iFlowName;
    }

    @JsonProperty("iflowName")
    public void setIFlowName(String iFlowName) {
        this.iFlowName = iFlowName;
    }
}
