/*
 * Models a reprocess entity for a message, with a retry count, a retry limit and a JSON string
 * holding the agent and root alert ids. That string is parsed lazily into a cached AdditionalData
 * copy. Assigning a new string clears the copy so that it is parsed again. Parse and write errors
 * become DataDeserializationException or DataSerializationException.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;

@Getter
@Setter
@ToString(callSuper = true)
public class Reprocess extends AbstractEntity {

    public static final int MAX_REPROCESS_RETRIES_DEFAULT = 3;

    private String msgId;

    /**
     * Starts at 0; no method here changes it or compares it with maxReprocessRetries.
     */
    private int retries;

    /**
     * A newly constructed Reprocess gets 3 unless a setter or the mapper sets another value.
     */
    private int maxReprocessRetries = MAX_REPROCESS_RETRIES_DEFAULT;

    private Date startedDate;

    private String correlationId;

    private String additionalData;

    @JsonIgnore
    private String organizationId;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * Parses on first call and caches the result; later calls return that same object until
     * setAdditionalData clears it.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    /**
     * There is no instance method that writes the cache back, so callers pass the parsed object
     * here and store the result themselves.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                    String.format("Error occurred while serializing additional data %s for Reprocess model.", additionalData), ex
            );
        }
    }

    /**
     * A null string is read as an empty JSON object, as in Consumer.
     * Parse errors are rethrown as DataDeserializationException that carries the raw payload.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData == null ? "{}" : serializedAdditionalData, AdditionalData.class);
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                    String.format("Error occurred while deserializing additional data %s for Reprocess model.", serializedAdditionalData), ex
            );
        }
    }

    public static void deserializeAdditionalData(Reprocess reprocess) {
        reprocess.setDeserializedAdditionalData(deserializeAdditionalData(reprocess.additionalData));
    }

    /**
     * The cache is cleared before the string is set, so the next getDeserializedAdditionalData
     * parses the new value instead of returning the old one.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    @Data
    public static class AdditionalData implements Serializable {

        private String agentId;

        private String rootAlertId;

    }
}
