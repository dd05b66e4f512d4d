package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Update imported archives request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateImportedArchivesRequest {

    private String id;
    private String name;
    private String description;
    private String packageExternalId;
    private String packageTechnicalName;
    private String comment;
    private String bundledModel;
}
