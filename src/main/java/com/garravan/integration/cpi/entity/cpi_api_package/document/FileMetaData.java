package com.garravan.integration.cpi.entity.cpi_api_package.document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * File meta data.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileMetaData {

    private String description;
    private String artifactExternalId;
    private String version;
    private String name;
    private String fileName;
    private String type;
}
