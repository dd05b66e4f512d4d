package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
public class IntegratedConfiguration implements Serializable {

    private MessageHeaderID integratedConfigurationID;
    private InboundProcessing inboundProcessing;
    @Builder.Default
    private List<ReceiverInterfaces> receiverInterfaces = new ArrayList<>();
    private AdministrativeData administrativeData;
}
