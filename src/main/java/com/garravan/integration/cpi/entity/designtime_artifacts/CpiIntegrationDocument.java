package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cpi integration document.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CpiIntegrationDocument {

    private String technicalName;
    private String version;
    private String trackedObjectType;
    private String externalId;
    private Date modificationDate;
    private String modifiedBy;
    private String displayedName;
    private String fileName;
    private String description;
    private String contentType;
    private String url;
}
