package com.garravan.integration.tpm.entity.trading;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identifier.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Identifier {

    private String rawPayload;
    private String id;
}
