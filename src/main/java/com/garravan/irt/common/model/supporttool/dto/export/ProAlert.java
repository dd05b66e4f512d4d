package com.garravan.irt.common.model.supporttool.dto.export;

import com.fasterxml.jackson.annotation.JsonView;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Export form of a PI/PO scenario or message alert.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ProAlert extends AlertDto {

    private String errorCategory;
    private String errorCode;
    private String errorLabel;
    private String errorMessage;
    private String simplifiedErrorMessage;
    private String errorHash;

    @JsonView(AlertSerializer.SerializationViews.AlertWithScenarioMetadata.class)
    private ProAlertMetadata.ScenarioMetadata scenarioMetadata;

    @JsonView(AlertSerializer.SerializationViews.AlertWithMessageMetadata.class)
    private ProAlertMetadata.MessageMetadata messageMetadata;
}
