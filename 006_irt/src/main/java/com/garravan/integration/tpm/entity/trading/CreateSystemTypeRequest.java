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

    private String agentId;
    private String deploymentType;
    private String description;
    private String name;
    private String metadataId;
}
