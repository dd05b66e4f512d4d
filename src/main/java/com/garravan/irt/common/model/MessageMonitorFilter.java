/*
 * Models a message monitor filter whose role names and runtime details come from a JSON string
 * held in additionalData. That string is parsed lazily into an AdditionalData object on the first
 * call to getDeserializedAdditionalData and then cached; setAdditionalData drops the cache.
 * Changes made to the cached object reach the string only after serializeAdditionalData() is
 * called. Both role getters read agentSystemId from the cached object, so either of them can
 * trigger the parse and its exception.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterPeriod;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;

import static java.lang.String.format;

/**
 * With no doNotUseGetters, Lombok's toString calls the getters, so printing a filter parses
 * additionalData and fills the cache.
 */
@ToString
@Getter
@Setter
public class MessageMonitorFilter extends AbstractEntity {

    private String agentId;

    private String name;

    private MessageMonitorFilterPeriod period;

    private MessageMonitorFilterStrategy strategy;

    private String sender;

    private String receiver;

    private String customStatus;

    private boolean restrictAccessByUserRole;

    /**
     * Raw JSON form of AdditionalData, the copy that Jackson writes out; the parsed copy below is
     * ignored by Jackson.
     */
    private String additionalData;

    @JsonIgnore
    private String organizationId;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private int messageProcessingLogsCount;

    private String filteringCondition;

    private String countFetchWarning;

    /**
     * With no additionalData, agentSystemId is null and String.format prints it as "null", giving
     * for example "null_orders".
     */
    public String getMetadataAccessRole() {
        return buildMetadataAccessRoleName(name, getDeserializedAdditionalData().getAgentSystemId());
    }

    public String getFullAccessRole() {
        return buildFullAccessRoleName(name, getDeserializedAdditionalData().getAgentSystemId());
    }

    /**
     * Takes the name first, but the system id comes first in the result: name "orders" with id
     * "sys1" gives "sys1_orders".
     */
    public static String buildMetadataAccessRoleName(String name, String agentSystemId) {
        return String.format("%s_%s", agentSystemId, name);
    }

    /**
     * Same pattern with a suffix: "orders" and "sys1" give "sys1_orders_with_payloads".
     */
    public static String buildFullAccessRoleName(String name, String agentSystemId) {
        return String.format("%s_%s_with_payloads", agentSystemId, name);
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            // Jackson's exception is wrapped in the model's own unchecked type and kept as the
            // cause.
            throw new DataSerializationException(
                format("Error occurred while serializing additional data %s for MessageMonitoringFilter model.", additionalData),
                ex
            );
        }
    }

    /**
     * A null string yields a new AdditionalData with every field null, not null, so callers can
     * read fields without a null check.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                format("Error occurred while deserializing additional data %s for MessageMonitoringFilter model.", serializedAdditionalData),
                ex
            );
        }
    }

    /**
     * Parses at most once per stored string; later calls return the same object, so changes made
     * through it stay visible until the string is replaced.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // drop the cached value so it is rebuilt from the new string
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the cached object back as JSON. If nothing was cached yet, this parses the current
     * string first and then rewrites it in Jackson's output form.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class AdditionalData implements Serializable {
        private List<MessageMonitorRuntimeArtifact> artifacts;
        private String agentSystemId;
        private List<MessageMonitorFilterStatus> statuses;
        private String runtimeLocationId;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class MessageMonitorRuntimeArtifact {
        private String name;
        private String component;
        private String status;
    }
}
