package com.garravan.irt.common.model.supporttool.dto.export;

import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.cfg.CoercionAction;
import tools.jackson.databind.cfg.CoercionInputShape;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.cfg.EnumFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.util.StdDateFormat;
import tools.jackson.dataformat.xml.XmlMapper;
import tools.jackson.dataformat.xml.XmlWriteFeature;

public class AlertSerializer {

    private static final XmlMapper DOCUMENT_XML_MAPPER = XmlMapper.builder()
        .disable(XmlWriteFeature.WRITE_NULLS_AS_XSI_NIL)
        .enable(SerializationFeature.INDENT_OUTPUT)
        .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
        .defaultDateFormat(new StdDateFormat().withColonInTimeZone(true).withZeroOffsetAsZ(false))
        .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
        .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        .enable(MapperFeature.DEFAULT_VIEW_INCLUSION)
        .disable(EnumFeature.READ_ENUMS_USING_TO_STRING, EnumFeature.WRITE_ENUMS_USING_TO_STRING)
        .withCoercionConfig(Date.class, coercionConfig ->
            coercionConfig.setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsNull))
        .build();

    /**
     * Same settings as the XML mapper apart from the XML-only nil handling, so both formats render
     * dates, enums and view filtering alike.
     */
    private static final ObjectMapper DOCUMENT_JSON_MAPPER = JsonMapper.builder()
        .enable(SerializationFeature.INDENT_OUTPUT)
        .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
        .defaultDateFormat(new StdDateFormat().withColonInTimeZone(true).withZeroOffsetAsZ(false))
        .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
        .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        .enable(MapperFeature.DEFAULT_VIEW_INCLUSION)
        .disable(EnumFeature.READ_ENUMS_USING_TO_STRING, EnumFeature.WRITE_ENUMS_USING_TO_STRING)
        .withCoercionConfig(Date.class, coercionConfig ->
            coercionConfig.setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsNull))
        .build();

    /**
     * A null document, a missing or blank element, or a name that is not an AlertDto.Type constant
     * is rethrown as IllegalArgumentException carrying the root cause message; Jackson read errors
     * after that point propagate unwrapped.
     */
    public static AlertDto fromXmlDoc(String xmlDoc) {
        AlertDto.Type alertType;
        // The dots do not cross line breaks, so the element must sit on one line. The greedy
        // leading part makes the last <alertType> on that line win, and [\w]+ limits the value to
        // word characters, so padded text fails the match.
        Pattern alertTypePattern = Pattern.compile(".*<alertType>([\\w]+)</alertType>.*");
        try {
            String alertTypeFromXml = null;
            var matcher = alertTypePattern.matcher(xmlDoc);
            if (matcher.find()) {
                alertTypeFromXml = matcher.group(1);
            }
            if (StringUtils.isBlank(alertTypeFromXml)) {
                throw new IllegalArgumentException("Couldn't find alertType element");
            }
            alertType = AlertDto.Type.valueOf(alertTypeFromXml);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Couldn't fetch alert type from provided document: " + ExceptionUtils.getRootCauseMessage(ex), ex);
        }
        // The switch covers all six Type constants, so it needs no default branch; adding a
        // constant makes this fail to compile until it is mapped.
        AlertDto dto = switch (alertType) {
            case PRO_SCENARIO_ALERT, PRO_MESSAGE_ALERT ->
                DOCUMENT_XML_MAPPER.readValue(xmlDoc, ProAlert.class);
            case CPI_SCENARIO_ALERT, CPI_MESSAGE_ALERT ->
                DOCUMENT_XML_MAPPER.readValue(xmlDoc, CpiAlert.class);
            case CPI_METRIC_ALERT ->
                DOCUMENT_XML_MAPPER.readValue(xmlDoc, MetricAlert.class);
            case API_MGMT_ALERT ->
                DOCUMENT_XML_MAPPER.readValue(xmlDoc, ApiManagementAlert.class);
        };
        return dto;
    }

    public static String toXmlDoc(AlertDto alertToSerialize, boolean withAttachmentsPayload, boolean withNotificationMessage) throws JacksonException {
        return toDoc(alertToSerialize, DOCUMENT_XML_MAPPER, withAttachmentsPayload, withNotificationMessage);
    }

    public static String toJsonDoc(AlertDto alertToSerialize, boolean withAttachmentsPayload, boolean withNotificationMessage) throws JacksonException {
        return toDoc(alertToSerialize, DOCUMENT_JSON_MAPPER, withAttachmentsPayload, withNotificationMessage);
    }

    /**
     * The view is picked in three steps. The alert type chooses the family: scenario, message or
     * plain Included. Both flags set choose the combined view, otherwise the single flag that is
     * set, otherwise the bare family view.
     */
    private static String toDoc(AlertDto alertToSerialize, ObjectMapper docMapper, boolean withAttachmentsPayload, boolean withNotificationMessage) throws JacksonException {
        switch (alertToSerialize.getAlertType()) {
            // Example: PRO_SCENARIO_ALERT with withAttachmentsPayload=true and
            // withNotificationMessage=false selects
            // AlertWithScenarioMetadataAndAttachmentPayloads, so attachment payloads are written
            // and notificationMessage is left out.
            case PRO_SCENARIO_ALERT, CPI_SCENARIO_ALERT -> {
                Class<?> serializationView = SerializationViews.AlertWithScenarioMetadata.class;
                if (withAttachmentsPayload && withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithScenarioMetadataAndAttachmentPayloadsAndNotificationMessage.class;
                } else if (withAttachmentsPayload) {
                    serializationView = SerializationViews.AlertWithScenarioMetadataAndAttachmentPayloads.class;
                } else if (withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithScenarioMetadataAndNotificationMessage.class;
                }
                return docMapper.writerWithView(serializationView).writeValueAsString(alertToSerialize);
            }
            // CPI_METRIC_ALERT shares the message family, so it gets both message-view and
            // scenario-view fields.
            case PRO_MESSAGE_ALERT, CPI_MESSAGE_ALERT, CPI_METRIC_ALERT -> {
                Class<?> serializationView = SerializationViews.AlertWithMessageMetadata.class;
                if (withAttachmentsPayload && withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithMessageMetadataAndAttachmentPayloadsAndNotificationMessage.class;
                } else if (withAttachmentsPayload) {
                    serializationView = SerializationViews.AlertWithMessageMetadataAndAttachmentPayloads.class;
                } else if (withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithMessageMetadataAndNotificationMessage.class;
                }
                return docMapper.writerWithView(serializationView).writeValueAsString(alertToSerialize);

            }
            // API_MGMT_ALERT and any other type land here, so fields tagged only with scenario or
            // message views are left out.
            default -> {
                Class<?> serializationView = SerializationViews.Included.class;
                if (withAttachmentsPayload && withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithAttachmentPayloadsAndNotificationMessage.class;
                } else if (withAttachmentsPayload) {
                    serializationView = SerializationViews.AlertWithAttachmentPayloads.class;
                } else if (withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithNotificationMessage.class;
                }
                return docMapper.writerWithView(serializationView).writeValueAsString(alertToSerialize);
            }
        }
    }

    /**
     * Every view below extends Included, and no view extends Ignored.
     */
    public static class SerializationViews {

        public interface Ignored {
        }

        public interface Included {
        }

        public interface AlertWithAttachmentPayloads extends Included {
        }

        public interface AlertWithNotificationMessage extends Included {
        }

        public interface AlertWithScenarioMetadata extends Included {
        }

        /**
         * Extending the scenario view means message documents are a superset of scenario
         * documents.
         */
        public interface AlertWithMessageMetadata extends AlertWithScenarioMetadata {
        }

        public interface AlertWithAttachmentPayloadsAndNotificationMessage extends AlertWithAttachmentPayloads, AlertWithNotificationMessage {
        }

        public interface AlertWithScenarioMetadataAndAttachmentPayloads extends AlertWithAttachmentPayloads, AlertWithScenarioMetadata {
        }

        public interface AlertWithScenarioMetadataAndNotificationMessage extends AlertWithNotificationMessage, AlertWithScenarioMetadata {
        }

        /**
         * Combines all three tag sets, so scenario fields, attachment payloads and
         * notificationMessage are all written.
         */
        public interface AlertWithScenarioMetadataAndAttachmentPayloadsAndNotificationMessage
            extends AlertWithAttachmentPayloads, AlertWithScenarioMetadata, AlertWithNotificationMessage {
        }

        public interface AlertWithMessageMetadataAndAttachmentPayloads
            extends AlertWithScenarioMetadataAndAttachmentPayloads, AlertWithMessageMetadata {
        }

        public interface AlertWithMessageMetadataAndNotificationMessage
            extends AlertWithScenarioMetadataAndNotificationMessage, AlertWithMessageMetadata {
        }

        /**
         * Reaches AlertWithMessageMetadata, AlertWithAttachmentPayloads and
         * AlertWithNotificationMessage, so every tagged field in the shown classes except Ignored
         * ones is written.
         */
        public interface AlertWithMessageMetadataAndAttachmentPayloadsAndNotificationMessage
            extends AlertWithScenarioMetadataAndAttachmentPayloads, AlertWithMessageMetadata, AlertWithNotificationMessage {
        }
    }
}
