package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Sets static target values of the configuration parameters of one object's transport
 * configuration in a landscape.
 */
@Getter
@Setter
@ToString
public class UpdateTransportConfigurationWithStaticValuesRequestV1 {

    @Schema(description = "Name of the landscape.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String landscapeName;
    @Schema(description = "Technical name of the object (e.g. the iFlow id) in the source system.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String objectName;
    @Schema(description = "Type of the object, e.g. CPI_IFLOW.")
    private String objectType;
    @Schema(description = "Label (system description) of the target landscape item; the first target when empty.")
    private String targetLandscapeItemLabel;
    @Schema(description = "Parameter name to the static value it gets in the target.")
    private Map<String, String> parameterNameToStaticValue = new HashMap<>();
    @Schema(description = "Parameters whose static values are removed.")
    private List<String> parameterNamesToReset;
}
