package com.garravan.integration.cpi.entity.cpi_api_package;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An integration package: technical name, external (registry) id, names, version, vendor, mode and change data.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationPackage {

    private String id;
    private String externalId;
    private String technicalName;
    private String name;
    private String displayedName;
    private String shortDescription;
    private String vendor;
    private String version;
    private String modifiedBy;
    private Date modificationDate;
    private IntegrationPackageMode mode;
}
