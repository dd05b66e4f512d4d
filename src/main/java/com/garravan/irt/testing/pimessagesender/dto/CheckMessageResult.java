package com.garravan.irt.testing.pimessagesender.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * State of one message of a message check upload as the adapter message monitor of its PRO
 * system reports it.
 */
@Getter
@Setter
@Builder
@ToString
public class CheckMessageResult {

    /**
     * Number of the row in the upload, the header row not counted (1 is the first message).
     */
    private int rowNumber;
    private String agentSystemId;
    private String messageId;
    private boolean found;
    private String status;
    private String qualityOfService;
    private String errorMessage;
}
