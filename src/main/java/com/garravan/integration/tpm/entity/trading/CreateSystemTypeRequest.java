package com.garravan.integration.tpm.entity.trading;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create system type request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateSystemTypeRequest {

    private String deploymentType;
    private String description;
    private String name;
    /**
     * The SAP product the system type stands for.
     */
    private String sapProduct;
}
