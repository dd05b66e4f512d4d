package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outbound processing.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OutboundProcessing {

    private CommunicationComponentID receiver;
    private String receiverInterface;
    private CommunicationChannelID communicationChannel;
}
