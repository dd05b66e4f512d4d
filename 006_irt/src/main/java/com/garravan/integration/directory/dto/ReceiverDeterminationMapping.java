package com.garravan.integration.directory.dto;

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
public class ReceiverDeterminationMapping {

    private String mapping;
}
