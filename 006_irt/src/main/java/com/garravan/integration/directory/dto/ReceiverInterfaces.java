package com.garravan.integration.directory.dto;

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
public class ReceiverInterfaces {

    private CommunicationComponentID receiver;
    private String receiverInterfaceRule;
}
