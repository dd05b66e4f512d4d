package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Receiver interfaces.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverInterfaces implements Serializable {

    private CommunicationComponentID receiver;
    @Builder.Default
    private List<IntegratedConfigurationReceiverInterfaceRule> receiverInterfaceRule = new ArrayList<>();
}
