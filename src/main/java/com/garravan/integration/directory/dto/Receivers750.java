package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
public class Receivers750 implements Serializable {

    private CommunicationPartnerExtractor noReceiverReceiver;
    @Builder.Default
    private List<ReceiverDeterminationRule> receiverRule = new ArrayList<>();
    @Builder.Default
    private List<ReceiverDeterminationMapping> externalReceiverRule = new ArrayList<>();
    @Builder.Default
    private List<ReceiverDeterminationMapping> dynamicReceiverRule = new ArrayList<>();
}
