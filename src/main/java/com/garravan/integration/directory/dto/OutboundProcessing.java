package com.garravan.integration.directory.dto;

import java.io.Serializable;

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
public class OutboundProcessing implements Serializable {

    private CommunicationComponentID receiver;
    private DesignObjectID receiverInterface;
    private CommunicationChannelID communicationChannel;
}
