package com.garravan.integration.directory.dto;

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
public class InboundProcessing {

    private CommunicationChannelID communicationChannel;
}
