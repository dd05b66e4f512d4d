package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What creating or changing an integration package sends.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateOrUpdatePackageRequest {

    private String technicalName;
    private String displayName;
    private String shortDescription;
    private String description;
    private String vendor;
    private String version;
    private String product;
    private String industry;
    private String keyword;
    private String lineOfBusiness;
    private String country;
}
