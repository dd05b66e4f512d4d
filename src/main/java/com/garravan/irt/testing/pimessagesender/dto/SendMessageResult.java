package com.garravan.irt.testing.pimessagesender.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of sending one row of a message sender upload to a PRO system.
 */
@Getter
@Setter
@Builder
@ToString
public class SendMessageResult {

    /**
     * Number of the row in the upload, the header row not counted (1 is the first message).
     */
    private int rowNumber;
    private String agentSystemId;
    private String senderParty;
    private String senderComponent;
    private String receiverParty;
    private String receiverComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private boolean sent;
    private Integer httpStatus;
    private String errorMessage;
}
