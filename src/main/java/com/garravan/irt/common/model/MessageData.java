package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Searchable routing data of a message (parties, components, interface, CPI step), kept apart
 * from the message's JSON additional data so it can be filtered on.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class MessageData extends AbstractEntity {

    private String fromParty;

    private String fromComponent;

    private String toParty;

    private String toComponent;

    private String interfaceName;

    private String interfaceNamespace;

    private String modelStepId;

    private String stepName;

    private Integer childCount;

    private String branchId;

    private String activity;

    private String message;

    private String partner;

    private Integer splitIndex;

    private Integer multicastIndex;

    private String garravanSplitIndex;

    private String garravanMulticastIndex;

    private String iflowTechnicalName;

    private boolean relatesToFirstMpl;
}
