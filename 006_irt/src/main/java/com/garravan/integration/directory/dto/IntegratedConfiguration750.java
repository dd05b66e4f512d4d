package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Integrated configuration750.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegratedConfiguration750 {

    private InboundProcessing inboundProcessing;
    private MessageHeaderID integratedConfigurationID;
    private OutboundProcessing outboundProcessing;
    private PrefixNamespaceMapping prefixNamespaceMapping;
    private Receivers750 receivers;
    private ReceiverInterfaces receiverInterfaces;
}
