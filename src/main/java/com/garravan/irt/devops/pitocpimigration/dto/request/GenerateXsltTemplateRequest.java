package com.garravan.irt.devops.pitocpimigration.dto.request;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to generate a migration template (XSLT) from a step of a migrated iFlow.
 */
@Data
@NoArgsConstructor
public class GenerateXsltTemplateRequest {

    private String iflowTrackedObjectId;
    private String modelStepId;
}
