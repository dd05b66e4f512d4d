package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Receiver determination rule.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverDeterminationRule implements Serializable {

    private Condition condition;
    @Builder.Default
    private List<CommunicationPartnerExtractor> receiver = new ArrayList<>();
}
