package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Inbound processing.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InboundProcessing implements Serializable {

    private CommunicationChannelID communicationChannel;
    private String senderInterfaceSoftwareComponentVersion;
}
