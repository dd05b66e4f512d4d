package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cpi artifact.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CpiArtifact {

    private String technicalName;
    private String version;
    private String trackedObjectType;
    private String externalId;
    private Date modificationDate;
    private String modifiedBy;
    private String displayedName;
    private String description;
    private String packageTechnicalName;
    private String packageExternalId;
    private String packageName;
}
