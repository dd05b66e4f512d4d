package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
public class ReceiverDetermination implements Serializable {

    private MessageHeaderID receiverDeterminationID;
    @Builder.Default
    private List<ReceiverDeterminationRule> rule = new ArrayList<>();
}
