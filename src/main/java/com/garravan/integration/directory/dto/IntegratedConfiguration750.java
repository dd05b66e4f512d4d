package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
public class IntegratedConfiguration750 implements Serializable {

    private InboundProcessing inboundProcessing;
    private MessageHeaderID integratedConfigurationID;
    @Builder.Default
    private List<OutboundProcessing> outboundProcessing = new ArrayList<>();
    @Builder.Default
    private List<PrefixNamespaceMapping> prefixNamespaceMapping = new ArrayList<>();
    private Receivers750 receivers;
    @Builder.Default
    private List<ReceiverInterfaces> receiverInterfaces = new ArrayList<>();
    private AdministrativeData administrativeData;
}
