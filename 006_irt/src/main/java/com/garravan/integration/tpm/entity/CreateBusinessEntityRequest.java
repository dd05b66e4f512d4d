package com.garravan.integration.tpm.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create business entity request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateBusinessEntityRequest {

    private String name;
    private String shortName;
    private String webURL;
    private String profile;
}
