package com.garravan.integration.tpm.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The artifact properties of a business entity (company, subsidiary, trading partner): its short
 * name and web address.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ArtifactProperties {

    private String shortName;
    private String webURL;
}
