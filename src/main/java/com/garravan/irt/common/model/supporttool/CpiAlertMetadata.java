package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.supporttool.dto.export.CpiAlert;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Details of a Cloud Integration alert: the failed message (processing log) and its iFlow.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class CpiAlertMetadata extends AlertMetadata {

    private CpiAlert.ScenarioMetadata scenarioMetadata;

    private CpiAlert.MessageMetadata messageMetadata;
}
