package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.enumeration.ProcessingType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * Public API V1 view of the PRO data of an integration object.
 */
@Getter
@Setter
@ToString
public class ProIntegrationObjectDataV1 {

    @Schema(requiredMode = REQUIRED)
    private String id;
    private MessageHeaderIDV1 header;
    private boolean hasIrtModules;
    private boolean hasValidationErrors;
    private boolean hasValidationWarnings;
    @Schema(description = "Id of the tracked object this integration object is linked to")
    private String trackedObjectId;
    private String integrationFlowTitle;
    private ProcessingType scenarioProcessingType;
    private String scenarioId;
}
