/*
 * Base type for exported alert documents, converting alert records into a tree that Jackson writes
 * as XML or JSON and reads back from XML. fromAlert picks the concrete metadata class from the
 * record's alert type and hands it to AlertExportMapper to build the subclass instance. The XML
 * and JSON methods delegate to AlertSerializer, whose JSON views decide whether
 * notificationMessage and the attachment payload fields are written. The nested enums map model
 * enums to export enums by constant name, and RuleMetadata and Attachment are the nested rule and
 * attachment elements.
 */
package com.garravan.irt.common.model.supporttool.dto.export;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonView;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.model.supporttool.dto.export.mapper.AlertExportMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;
import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@Setter
@Getter
@ToString
@JsonRootName("alert")
public abstract class AlertDto {

    protected String agentSystemId;
    protected Platform platform;
    /**
     * AlertSerializer reads this value to pick the serialization view on write, and reads the
     * matching <alertType> element to pick the concrete subclass on read.
     */
    protected Type alertType;
    /**
     * Each entry is written as a <type> element inside a <possibleAlertTypes> wrapper, so these
     * entries never match the <alertType> pattern that AlertSerializer.fromXmlDoc scans for.
     */
    @JacksonXmlProperty(localName = "type")
    @JacksonXmlElementWrapper(localName = "possibleAlertTypes")
    protected List<Type> possibleAlertTypes;
    protected String alertId;
    protected String groupId;
    protected String ruleId;
    protected String consumerId;
    protected Date alertTime;
    /**
     * A null or missing value on read leaves 0 here, because both mappers disable
     * FAIL_ON_NULL_FOR_PRIMITIVES.
     */
    protected int dayOfWeek;
    protected boolean supportsReprocessing;
    protected RuleMetadata rule;
    @JsonView(AlertSerializer.SerializationViews.AlertWithNotificationMessage.class)
    protected String notificationMessage;
    @JacksonXmlProperty(localName = "attachment")
    @JacksonXmlElementWrapper(localName = "attachments")
    protected List<Attachment> attachments;

    public List<Attachment> getAttachments() {
        if (this.attachments == null) {
            this.attachments = new ArrayList<>();
        }
        return this.attachments;
    }

    /**
     * A null alert type makes the switch throw NullPointerException, and any model type without a
     * branch here is rejected with IllegalArgumentException. Scenario and message variants of one
     * platform share the same metadata cast.
     */
    public static AlertDto fromAlert(Alert alertModel) {
        AlertExportMapper alertExportMapper = AlertExportMapper.INSTANCE;
        return switch (alertModel.getAlertType()) {
            case PRO_SCENARIO_ALERT, PRO_MESSAGE_ALERT ->
                alertExportMapper.prepareAlertForExport((ProAlertMetadata) alertModel.getConcreteAlertMetadata());
            case CPI_SCENARIO_ALERT, CPI_MESSAGE_ALERT ->
                alertExportMapper.prepareAlertForExport((CpiAlertMetadata) alertModel.getConcreteAlertMetadata());
            case API_MGMT_ALERT ->
                alertExportMapper.prepareAlertForExport((ApiManagementAlertMetadata) alertModel.getConcreteAlertMetadata());
            case CPI_METRIC_ALERT ->
                alertExportMapper.prepareAlertForExport((MetricAlertMetadata) alertModel.getConcreteAlertMetadata());
            default ->
                throw new IllegalArgumentException("Unexpected alert type: " + alertModel.getAlertType());
        };
    }

    public static AlertDto fromXmlDoc(String xmlDoc) throws IOException {
        return AlertSerializer.fromXmlDoc(xmlDoc);
    }

    /**
     * Always passes false for the notification flag, so XML written through this method never
     * contains notificationMessage.
     */
    public String toXmlDoc(boolean withAttachmentsPayload) throws JacksonException {
        return AlertSerializer.toXmlDoc(this, withAttachmentsPayload, false);
    }

    public String toJsonDoc(boolean withAttachmentsPayload, boolean withNotificationMessage) throws JacksonException {
        return AlertSerializer.toJsonDoc(this, withAttachmentsPayload, withNotificationMessage);
    }

    public enum Platform {
        PRO,
        CPI,
        API_MANAGEMENT,
        API_HUB;

        /**
         * Matches purely by constant name, so valueOf throws IllegalArgumentException for any
         * agent platform name not declared here.
         */
        public static Platform fromAgentPlatform(com.garravan.irt.common.model.enumeration.Platform agentPlatform) {
            return valueOf(agentPlatform.name());
        }
    }

    public enum Type {
        PRO_MESSAGE_ALERT,
        PRO_SCENARIO_ALERT,
        CPI_MESSAGE_ALERT,
        CPI_METRIC_ALERT,
        CPI_SCENARIO_ALERT,
        API_MGMT_ALERT;


        /**
         * Null maps to null. A model constant whose name is missing from this enum makes valueOf
         * throw IllegalArgumentException.
         */
        public static Type fromAlertType(AlertType alertType) {
            if (alertType == null) {
                return null;
            }
            return valueOf(alertType.name());
        }

        /**
         * A null list yields null rather than an empty list, and null elements become null
         * entries. Order and size are kept, so [PRO_MESSAGE_ALERT, null] becomes
         * [PRO_MESSAGE_ALERT, null].
         */
        public static List<Type> fromAlertTypes(List<AlertType> alertTypes) {
            if (alertTypes == null) {
                return null;
            }
            List<Type> transformed = new ArrayList<>();
            alertTypes.forEach(alertTypeToTransform -> transformed.add(Type.fromAlertType(alertTypeToTransform)));
            return transformed;
        }
    }

    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder({"id", "title", "labels", "criticality"})
    public static class RuleMetadata {
        private String id;
        private String title;
        @JacksonXmlProperty(localName = "label")
        @JacksonXmlElementWrapper(localName = "labels")
        private List<String> labels;
        private int criticality;
    }

    @Getter
    @Setter
    @ToString
    public static class Attachment {
        private String id;
        private String name;
        /**
         * This and the next two fields appear only under views extending
         * AlertWithAttachmentPayloads; otherwise an attachment is written with just id and name.
         */
        @JsonView(AlertSerializer.SerializationViews.AlertWithAttachmentPayloads.class)
        private String fileNameWithExtension;
        @JsonView(AlertSerializer.SerializationViews.AlertWithAttachmentPayloads.class)
        private String extension;
        @JsonView(AlertSerializer.SerializationViews.AlertWithAttachmentPayloads.class)
        @ToString.Exclude
        private String payload;
        /**
         * Never serialized and kept out of toString, so raw bytes appear in no document or log
         * line produced from this object.
         */
        @JsonIgnore
        @ToString.Exclude
        private byte[] originalPayload;
    }
}
