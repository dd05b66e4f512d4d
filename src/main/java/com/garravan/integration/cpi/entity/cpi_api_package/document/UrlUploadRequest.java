package com.garravan.integration.cpi.entity.cpi_api_package.document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What adding an url document to a package sends.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UrlUploadRequest {

    private String type;
    private String name;
    private String description;
    private String version;
    private String artifactExternalId;
    private AdditionalAttributes additionalAttrs;
}
