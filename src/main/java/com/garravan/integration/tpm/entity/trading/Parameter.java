package com.garravan.integration.tpm.entity.trading;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Parameter.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Parameter {

    private String rawPayload;
    private String id;
}
