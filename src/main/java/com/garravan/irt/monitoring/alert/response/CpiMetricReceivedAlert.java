/*
 * Carries a metric threshold breach as a received alert: the metric samples, the spec id, the
 * metric type and the threshold. The constructor stamps the current time and derives the day of
 * week. enrichAlertModel runs the common enrichment and fills a MetricAlertMetadata linked to the
 * alert. It also stores the metric list as a compressed JSON attachment that the metadata
 * references by id. calculateAndSetErrorHash keys the alert by spec, operator and threshold.
 */
package com.garravan.irt.monitoring.alert.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.HashBuilder;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ThresholdOperator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CpiMetricReceivedAlert extends ReceivedAlert {

    @Getter
    @JsonIgnore
    private String customId = UUID.randomUUID().toString();

    @Getter
    private List<MetricAlertMetadata.MetricDto> metricDtoList;

    @Getter
    private String metricSpecId;

    @Getter
    private MetricType metricType;

    @Getter
    private ThresholdOperator thresholdOperator;

    @Getter
    private Double thresholdValue;

    public CpiMetricReceivedAlert(
        List<MetricAlertMetadata.MetricDto> metricDtoList,
        String metricSpecId,
        MetricType metricType,
        ThresholdOperator thresholdOperator,
        Double thresholdValue
    ) {
        this.metricDtoList = metricDtoList;
        this.metricSpecId = metricSpecId;
        this.metricType = metricType;
        this.thresholdOperator = thresholdOperator;
        this.thresholdValue = thresholdValue;
        // Always the construction time, never a time from the metrics, so a Sunday build stores
        // day 1, since Calendar numbers Sunday=1 to Saturday=7.
        this.alertTime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(alertTime);
        this.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    }

    @Override
    public String getId() {
        return customId;
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.CPI_METRIC_ALERT;
    }

    @Override
    public void enrichAlertModel(Alert alert) {
        enrichAlertModelCommon(alert);
        // The type is set after the common step and before the metadata copies it, so the metadata
        // always sees CPI_METRIC_ALERT.
        alert.setAlertType(AlertType.CPI_METRIC_ALERT);
        MetricAlertMetadata metricAlertMetadata = new MetricAlertMetadata();
        alert.setAlertMetadata(metricAlertMetadata);
        metricAlertMetadata.setAlertId(alert.getId());
        metricAlertMetadata.setAlertType(alert.getAlertType());
        metricAlertMetadata.setOrganizationId(alert.getOrganizationId());
        metricAlertMetadata.setParentAlert(alert);
        metricAlertMetadata.setMetricSpecId(metricSpecId);
        metricAlertMetadata.setMetricType(metricType);
        metricAlertMetadata.setThresholdOperator(thresholdOperator);
        metricAlertMetadata.setThresholdValue(thresholdValue);
        // Any failure while building the attachment is logged and swallowed, leaving the alert
        // with its metadata but possibly no attachment and no metric list id.
        try {
            BlobStoreEntry metricDtoListAttachment = new BlobStoreEntry();
            metricDtoListAttachment.setOrganizationId(alert.getOrganizationId());
            metricDtoListAttachment.setEntryType(BlobStoreEntryType.ALERT_ATTACHMENT);
            metricDtoListAttachment.setCreationDate(new Date());
            metricDtoListAttachment.setCreatedBy("SYSTEM");
            metricDtoListAttachment.setPayload(JSON_MAPPER.writeValueAsBytes(metricDtoList));
            // If either additional-data object is null, the resulting exception lands in the catch
            // below and is only logged.
            metricDtoListAttachment.getDeserializedAdditionalData().setAgentId(alert.getDeserializedAdditionalData().getAgentId());
            metricDtoListAttachment.getDeserializedAdditionalData().setName("Metrics");
            metricDtoListAttachment.getDeserializedAdditionalData().setAttachmentCreationDate(metricDtoListAttachment.getCreationDate());
            // Additional data is serialized only after its three fields are set, and compression
            // follows the payload assignment.
            metricDtoListAttachment.serializeAdditionalData();
            metricDtoListAttachment.compress();

            metricAlertMetadata.setMetricListId(metricDtoListAttachment.getId());
            // Replaces any attachment list already on the alert with one holding only the metric
            // entry.
            alert.setAttachments(new ArrayList<>());
            alert.getAttachments().add(metricDtoListAttachment);
        } catch (Exception ex) {
            log.error("Cannot create attachment: ", ex);
        }
    }

    public void calculateAndSetErrorHash() {
        // Spec "cpu" with threshold 80.0 yields "cpu;X;80.0", where X is the operator's string
        // form, and null parts render as "null"; the metric values are left out, so repeated
        // breaches of one rule share a hash.
        this.errorHash = HashBuilder.init().append(String.format("%s;%s;%s", metricSpecId, thresholdOperator, thresholdValue)).build();
    }
}
