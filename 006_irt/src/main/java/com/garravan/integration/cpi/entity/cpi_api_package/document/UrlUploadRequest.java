package com.garravan.integration.cpi.entity.cpi_api_package.document;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Url upload request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UrlUploadRequest {

    private String type;
    private String description;
    private String artifactExternalId;
    private String version;
    private String name;
    private List<String> additionalAttrs;
}
