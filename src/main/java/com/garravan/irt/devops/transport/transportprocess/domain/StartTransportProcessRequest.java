package com.garravan.irt.devops.transport.transportprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Everything a transport process needs to run: the transport with its landscape and items, the
 * target landscape item, the type of the process and who started it.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "transport")
public class StartTransportProcessRequest implements Serializable {

    private String requestId;
    private String organizationId;
    private String replicationProcessId;
    private TransportProcessType transportProcessType;
    private String transportId;
    private String targetLandscapeItemId;
    private boolean suppressValidationWhenPossible;
    private String creatorUserName;
    private String creatorUserTechnicalId;
    private boolean useBatchSqlSession;
    private String batchId;
    private boolean skipPermissionsCheck;
    private String synchronizedTargetAgentId;
    private Transport transport;

    public boolean isRollback() {
        return transportProcessType != null && transportProcessType.isRollback();
    }

    public boolean isBatchImport() {
        return transportProcessType != null && transportProcessType.isBatchImport();
    }

    @JsonIgnore
    public LandscapeItem getTargetLandscapeItem() {
        return transport.getLandscape().getLandscapeItemById(targetLandscapeItemId);
    }

    /**
     * The landscape item before the target: the one whose object versions are uploaded.
     */
    @JsonIgnore
    public LandscapeItem getPrevLandscapeItem() {
        return transport.getLandscape().getPrevLandscapeItem(targetLandscapeItemId);
    }

    @JsonIgnore
    public LandscapeItem getSourceLandscapeItem() {
        return transport.getLandscape().getSourceLandscapeItem();
    }

    @JsonIgnore
    public Agent getTargetAgent() {
        return getTargetLandscapeItem().getAgent();
    }

    @JsonIgnore
    public Agent getPrevAgent() {
        LandscapeItem prevLandscapeItem = getPrevLandscapeItem();
        return prevLandscapeItem != null ? prevLandscapeItem.getAgent() : null;
    }

    @JsonIgnore
    public Agent getSourceAgent() {
        return getSourceLandscapeItem().getAgent();
    }

    /**
     * The transport items of the target landscape item.
     */
    @JsonIgnore
    public List<TransportItem> getTargetTransportItems() {
        return transport.getTransportItems().stream()
            .filter(transportItem -> !transportItem.isSourceTransportItem())
            .filter(transportItem -> Objects.equals(transportItem.getLandscapeItemId(), targetLandscapeItemId))
            .collect(Collectors.toList());
    }
}
