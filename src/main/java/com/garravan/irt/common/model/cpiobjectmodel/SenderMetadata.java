/*
 * Holds sender-side endpoint details of an integration flow as a serializable JSON bean. Lombok
 * @Data generates the accessors, except where the class writes its own.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SenderMetadata extends CpiEndpointMetadata implements Serializable {

    @JsonProperty("iflowTechnicalName")
    private String iFlowTechnicalName;
    private String initialComponentType;
    private String componentType;
    private String name;
    private String url;
    private String credentialName;
    private String system;
    private String startEventId;
    private String processId;
    private String senderAuthType;
    private List<String> idsRelatedToThisProcess;
    private boolean hasLinkToAnotherProcessInTheIFlow;
    private boolean linkedByAnotherProcessInTheIFlow;
    private boolean csrfProtected;

    /**
     * Creates an empty list on first use, so callers can add ids without a null check. The list
     * itself is returned, so changes to it go into this object.
     */
    public List<String> getIdsRelatedToThisProcess() {
        if (idsRelatedToThisProcess == null) {
            idsRelatedToThisProcess = new ArrayList<>();
        }
        return idsRelatedToThisProcess;
    }

    /**
     * The JSON key starts "iflow" in lower case, while the field starts "iF". The annotated getter
     * and setter keep Jackson reading and writing that one key.
     */
    @JsonProperty("iflowTechnicalName")
    public String getIFlowTechnicalName() {
        return iFlowTechnicalName;
    }

    @JsonProperty("iflowTechnicalName")
    public void setIFlowTechnicalName(String iFlowTechnicalName) {
        this.iFlowTechnicalName = iFlowTechnicalName;
    }

    @JsonIgnore
    public boolean isClientCertificateAuthType() {
        return "ClientCertificate".equals(senderAuthType);
    }
}
