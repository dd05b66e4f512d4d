package com.garravan.irt.common.model.audit;

import java.util.List;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a change of the adapter modules of PI/PO channels did: the channels and modules touched.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PiModuleManagementAuditEventData implements Serializable {

    private String agentId;

    private List<String> channelNames;

    private List<String> moduleNames;

    private String operation;
}
