/*
 * Models a consumer entity that holds its type, its agent and a JSON string of extra settings,
 * along with a parsed AdditionalData copy of that string. getDeserializedAdditionalData parses the
 * string on first use and keeps the result. setAdditionalData drops that copy, and
 * serializeAdditionalData() writes the copy back to the string. Changes made to the parsed object
 * are therefore lost unless serializeAdditionalData() runs afterwards. The consumer type and the
 * parsed platform together pick a default message template with ${...} placeholders.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.core.JacksonException;

/**
 * Lombok makes setters for every field except additionalData, whose setter is written by hand
 * below so that it can clear the parsed copy.
 */
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = true)
public class Consumer extends AbstractEntity {

    /**
     * The default condition for filtering the CPI messages to analyze.
     */
    public static final String DEFAULT_CPI_CONDITION = "Status eq 'FAILED'";

    /**
     * Default template. Applies to consumers other than {@link ConsumerType#METRIC_CONSUMER} and
     * {@link ConsumerType#POLLING_CONSUMER} on the {@link Platform#CPI} platform.
     */
    public static final String DEFAULT_MESSAGE_TEMPLATE =
        "Agent: '${/alert/agentSystemId}'\n" +
        "Alert time: ${/alert/alertTime}\n" +
        "Alert type: ${/alert/alertType}\n" +
        "Error message: ${/alert/errorMessage}";

    /**
     * Used only for a POLLING_CONSUMER whose parsed platform is CPI. It adds the iFlow package and
     * name, and a message link, read from the alert's scenario and message metadata.
     */
    private static final String DEFAULT_MESSAGE_TEMPLATE_FOR_CPI_POLLING_CONSUMER =
        "Agent: '${/alert/agentSystemId}'\n" +
        "\n" +
        "IFlow Package: ${/alert/scenarioMetadata/integrationPackageDisplayedName}\n" +
        "IFlow Name: ${/alert/scenarioMetadata/integrationFlowDisplayedName}\n" +
        "\n" +
        "Alert time: ${/alert/alertTime}\n" +
        "Alert type: ${/alert/alertType}\n" +
        "\n" +
        "Error message: ${/alert/errorMessage}\n" +
        "\n" +
        "Link to the CPI message: ${/alert/messageMetadata/alternateWebLink}";

    /**
     * Returned for every METRIC_CONSUMER whatever its platform; it shows the metric type in place
     * of an error message.
     */
    private static final String DEFAULT_MESSAGE_TEMPLATE_FOR_CPI_METRIC_CONSUMER =
        "Agent: '${/alert/agentSystemId}'\n" +
        "Alert time: ${/alert/alertTime}\n" +
        "Alert type: ${/alert/alertType}\n" +
        "Metric type: ${/alert/metricType}";

    private String name;

    private String agentId;

    @ToString.Exclude
    private Date creationDate;

    @ToString.Exclude
    private String createdBy;

    private ConsumerType consumerType;

    @JsonIgnore
    private String organizationId;

    /**
     * Raw JSON form of deserializedAdditionalData; the two stay in step only through
     * setAdditionalData and serializeAdditionalData().
     */
    @ToString.Exclude
    private String additionalData;

    /**
     * Parsed copy; null means it has not been parsed yet or was cleared by setAdditionalData.
     */
    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    @ToString.Exclude
    private Agent agent;

    /**
     * A null consumerType fails both checks and gets DEFAULT_MESSAGE_TEMPLATE. For example, a
     * POLLING_CONSUMER with null additionalData parses to an empty AdditionalData whose platform
     * is null, so it also gets the default. The polling check parses additionalData and can throw
     * DataDeserializationException.
     */
    public String getDefaultMessageTemplate() {
        if (consumerType == ConsumerType.METRIC_CONSUMER) {
            return DEFAULT_MESSAGE_TEMPLATE_FOR_CPI_METRIC_CONSUMER;
        } else if (consumerType == ConsumerType.POLLING_CONSUMER &&
            getDeserializedAdditionalData().getPlatform() == Platform.CPI) {
            return DEFAULT_MESSAGE_TEMPLATE_FOR_CPI_POLLING_CONSUMER;
        }
        else {
            return DEFAULT_MESSAGE_TEMPLATE;
        }
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for Consumer model.", additionalData), ex
            );
        }
    }

    /**
     * A null input gives a new empty AdditionalData without calling the mapper, while any other
     * string, including an empty one, is handed to the mapper.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for Consumer model.", serializedAdditionalData), ex
            );
        }
    }

    /**
     * Reads the field directly rather than through the getter, so calling this from
     * getDeserializedAdditionalData does not recurse.
     */
    public static void deserializeAdditionalData(Consumer consumer) {
        consumer.setDeserializedAdditionalData(deserializeAdditionalData(consumer.additionalData));
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Parses first if nothing is cached, so an unchanged round trip rewrites the same data in the
     * mapper's output form.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Left out of JSON so that serializing a consumer does not emit a reference to itself.
     */
    @JsonIgnore
    public Consumer getSelf() {
        return this;
    }

    @Data
    public static class AdditionalData implements Serializable {

        private String condition;

        private List<ThresholdRule> thresholdRules;

        private Date lastRightBoundDate;

        private Platform platform;

        private String runtimeLocationId;

        /**
         * A null consumerType counts as non-metric. Metric consumers get null whatever condition
         * is stored.
         */
        public String getConditionIfItIsNotMetricConsumer(ConsumerType consumerType) {
            if (!ConsumerType.METRIC_CONSUMER.equals(consumerType)) {
                return condition != null ? condition : DEFAULT_CPI_CONDITION;
            }
            return null;
        }

        /**
         * For a non-metric type, null or "" stores DEFAULT_CPI_CONDITION; for METRIC_CONSUMER the
         * stored condition is left unchanged.
         */
        public void setConditionIfItIsNotMetricConsumer(String condition, ConsumerType consumerType) {
            if (!ConsumerType.METRIC_CONSUMER.equals(consumerType)) {
                this.condition = StringUtils.isNotEmpty(condition) ? condition : DEFAULT_CPI_CONDITION;
            }
        }
    }
}
