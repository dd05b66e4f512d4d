/*
 * Entity for one migration item, holding the ids that link an operation mapping group, a CPI agent
 * and integration objects, plus a JSON string of extra data. The string is the stored form, and a
 * parsed AdditionalData object is cached beside it. The getter builds that cache on first access
 * and again after the string is replaced through the setter. Code that edits the cached object
 * must call serializeAdditionalData() to write its changes back into the string.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import tools.jackson.core.JacksonException;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString(callSuper = true)
public class B2BMigrationItem extends AbstractEntity {

    /**
     * Excluded from Jackson output and input.
     */
    @JsonIgnore
    String organizationId;
    String operationMappingGroupId;
    String cpiAgentId;
    String cpiIflowIntegrationObjectId;
    String agreementGroupId;
    String b2bScenarioIntegrationObjectId;
    String iflowProcessDirectUrl;
    boolean createGenericMapping;
    boolean useGenericMapping;
    String migratedBy;
    Date migratedAt;
    String additionalData;
    /**
     * Cache of the parsed additionalData; Jackson ignores it, so only the string form is written.
     * Null means not parsed yet.
     */
    @JsonIgnore
    AdditionalData deserializedAdditionalData;
    TrackedObject operationMapping;
    Agent cpiAgent;

    /**
     * Parses lazily on first call; a null string yields a new empty AdditionalData.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    /**
     * Jackson failures are wrapped in DataSerializationException, with the object's text in the
     * message.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return AbstractEntity.jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format(
                    "Error occurred while serializing additional data %s for B2BMigrationItem model.", additionalData
                ), ex);
        }
    }

    /**
     * Clearing the cache makes the next getter call parse the new string; otherwise the stale
     * object would be returned and later written back over this string.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Assigns the field directly instead of using the setter, so the cached object stays valid
     * after the write.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null input gives a fresh empty AdditionalData, and parse errors become
            // DataDeserializationException, which carries the input text.
            return (serializedAdditionalData != null) ? AbstractEntity.jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format(
                    "Error occurred while deserializing additional data %s for B2BMigrationItem model.", serializedAdditionalData
                ), ex);
        }
    }

    public static void deserializeAdditionalData(B2BMigrationItem b2bMigrationItem) {
        // Reads the raw field and stores the result through the generated setter.
        b2bMigrationItem.setDeserializedAdditionalData(deserializeAdditionalData(b2bMigrationItem.additionalData));
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class AdditionalData implements Serializable {
        private B2BMigrationRequestData b2bMigrationRequestData;
        private List<CpiResource> cpiResources;
    }
}
