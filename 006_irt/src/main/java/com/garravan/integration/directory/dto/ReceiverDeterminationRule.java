package com.garravan.integration.directory.dto;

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
public class ReceiverDeterminationRule {

    private Condition condition;
    private String receiver;
}
