package com.garravan.irt.testing.testcase.message.dto;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Changes the interface metadata of a message, or of all messages with the same metadata
 * (changeAllMessages): sender, receiver and interface for PRO messages, the run step (model step
 * id, activity, branch and split/multicast indexes) for CPI messages.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class UpdateInterfaceMetadataRequest {

    private String messageId;
    private boolean changeAllMessages;
    private CommunicationComponentID newFrom;
    private CommunicationComponentID newTo;
    private DesignObjectID newInterfaceInfo;
    private String modelStepId;
    private String activity;
    private String branchId;
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;
}
