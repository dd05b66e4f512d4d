package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Data of a new landscape: its platform and its items, the first being the source system and the
 * others the targets in transport order.
 */
@Getter
@Setter
@ToString
public class CreateLandscapeRequest {

    private String name;
    private Platform platform;
    private TransportWorkflow transportWorkflow = TransportWorkflow.LATEST_VERSION;
    private boolean binary;
    private boolean idempotent;
    private boolean useIntegratedTransportManagement;
    private boolean requireTransportApproval;
    private boolean lookupTransportsAutomatically;
    private boolean enableReplication;
    private boolean enableNamingValidation;
    private List<LandscapeItem> landscapeItems = new ArrayList<>();
    private Landscape.AdditionalData additionalData;
    private String requestedBy;
    private String organizationId;
}
