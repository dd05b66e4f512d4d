package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Receivers750.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Receivers750 {

    private CommunicationPartnerExtractor noReceiverReceiver;
    private String receiverRule;
    private String externalReceiverRule;
    private String dynamicReceiverRule;
}
