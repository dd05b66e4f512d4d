package com.garravan.irt.common.model.supporttool.dto.export.mapper;

import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertMetadata;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.dto.export.AlertDto;
import com.garravan.irt.common.model.supporttool.dto.export.ApiManagementAlert;
import com.garravan.irt.common.model.supporttool.dto.export.CpiAlert;
import com.garravan.irt.common.model.supporttool.dto.export.MetricAlert;
import com.garravan.irt.common.model.supporttool.dto.export.ProAlert;

import java.util.ArrayList;

/**
 * Builds the export form of an alert from its platform-specific metadata and the parent alert the
 * metadata carries.
 */
public class AlertExportMapper {

    public static final AlertExportMapper INSTANCE = new AlertExportMapper();

    public ProAlert prepareAlertForExport(ProAlertMetadata metadata) {
        ProAlert dto = new ProAlert();
        fillCommonFields(dto, metadata);
        dto.setErrorCategory(metadata.getErrorCategory());
        dto.setErrorCode(metadata.getErrorCode());
        dto.setErrorLabel(metadata.getErrorLabel());
        dto.setErrorMessage(metadata.getErrorMessage());
        dto.setSimplifiedErrorMessage(metadata.getSimplifiedErrorMessage());
        dto.setErrorHash(metadata.getErrorHash());
        dto.setScenarioMetadata(metadata.getScenarioMetadata());
        dto.setMessageMetadata(metadata.getMessageMetadata());
        return dto;
    }

    public CpiAlert prepareAlertForExport(CpiAlertMetadata metadata) {
        CpiAlert dto = new CpiAlert();
        fillCommonFields(dto, metadata);
        dto.setErrorMessage(metadata.getErrorMessage());
        dto.setSimplifiedErrorMessage(metadata.getSimplifiedErrorMessage());
        dto.setErrorHash(metadata.getErrorHash());
        dto.setScenarioMetadata(metadata.getScenarioMetadata());
        dto.setMessageMetadata(metadata.getMessageMetadata());
        return dto;
    }

    public ApiManagementAlert prepareAlertForExport(ApiManagementAlertMetadata metadata) {
        ApiManagementAlert dto = new ApiManagementAlert();
        fillCommonFields(dto, metadata);
        dto.setMessageId(metadata.getMessageId());
        dto.setRequestUri(metadata.getRequestUri());
        dto.setMessageQueryString(metadata.getMessageQueryString());
        dto.setApiProxyName(metadata.getApiProxyName());
        dto.setApiProxyRevision(metadata.getApiProxyRevision());
        dto.setFaultName(metadata.getFaultName());
        dto.setErrorStatusCode(metadata.getErrorStatusCode());
        dto.setErrorContent(metadata.getErrorContent());
        dto.setErrorMessage(metadata.getErrorMessage());
        dto.setSimplifiedErrorMessage(metadata.getSimplifiedErrorMessage());
        dto.setErrorHash(metadata.getErrorHash());
        return dto;
    }

    public MetricAlert prepareAlertForExport(MetricAlertMetadata metadata) {
        MetricAlert dto = new MetricAlert();
        fillCommonFields(dto, metadata);
        dto.setMetricSpecId(metadata.getMetricSpecId());
        dto.setMetricType(metadata.getMetricType());
        dto.setThresholdOperator(metadata.getThresholdOperator());
        dto.setThresholdValue(metadata.getThresholdValue());
        return dto;
    }

    /**
     * Alert id and type come from the metadata; the rest from its parent alert and rule, when
     * they are loaded.
     */
    private void fillCommonFields(AlertDto dto, AlertMetadata metadata) {
        dto.setAlertId(metadata.getAlertId());
        dto.setAlertType(AlertDto.Type.fromAlertType(metadata.getAlertType()));
        Alert alert = metadata.getParentAlert();
        if (alert == null) {
            return;
        }
        dto.setAlertId(alert.getId());
        dto.setGroupId(alert.getGroupId());
        dto.setRuleId(alert.getRuleId());
        dto.setAlertTime(alert.getAlertTime());
        dto.setDayOfWeek(alert.getDayOfWeek());
        if (alert.getPlatform() != null) {
            dto.setPlatform(AlertDto.Platform.fromAgentPlatform(alert.getPlatform()));
        }
        Alert.AdditionalData alertData = alert.getDeserializedAdditionalData();
        dto.setAgentSystemId(alertData.getSystemId());
        dto.setConsumerId(alertData.getConsumerId());
        Rule rule = alert.getRule();
        if (rule != null) {
            AlertDto.RuleMetadata ruleMetadata = new AlertDto.RuleMetadata();
            ruleMetadata.setId(rule.getId());
            ruleMetadata.setTitle(rule.getSubject());
            ruleMetadata.setCriticality(rule.getCriticality());
            if (alertData.getLabels() != null) {
                ruleMetadata.setLabels(new ArrayList<>(alertData.getLabels()));
            }
            dto.setRule(ruleMetadata);
        }
    }
}
