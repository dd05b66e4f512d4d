package com.garravan.integration.cpi.entity.cpi_api_package;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Integration package.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationPackage {

    private String technicalName;
    private String displayedName;
    private String externalId;
    private String version;
    private Date modificationDate;
    private Date shortDescription;
    private String vendor;
    private String name;
    private String deserializedAdditionalData;
    private String modifiedBy;
    private String mode;
    private String id;
    private boolean configureOnlyContent;
}
