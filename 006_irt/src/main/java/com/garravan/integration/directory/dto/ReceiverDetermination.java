package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Receiver determination.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverDetermination {

    private String receiverDeterminationID;
    private String rule;
}
