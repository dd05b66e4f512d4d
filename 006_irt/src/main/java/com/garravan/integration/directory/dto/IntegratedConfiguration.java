package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Integrated configuration.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegratedConfiguration {

    private MessageHeaderID integratedConfigurationID;
    private InboundProcessing inboundProcessing;
    private ReceiverInterfaces receiverInterfaces;
}
