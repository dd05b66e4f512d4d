package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Receiver determination mapping.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverDeterminationMapping implements Serializable {

    private DesignObjectID mapping;
}
