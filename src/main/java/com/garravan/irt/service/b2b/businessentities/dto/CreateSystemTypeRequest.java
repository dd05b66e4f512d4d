package com.garravan.irt.service.b2b.businessentities.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to create a system type in the Trading Partner Management of a CPI agent; metadataId is
 * the SAP product the type stands for.
 */
@Getter
@Setter
@ToString
public class CreateSystemTypeRequest {

    private String agentId;
    private String deploymentType;
    private String description;
    private String name;
    private String metadataId;
}
