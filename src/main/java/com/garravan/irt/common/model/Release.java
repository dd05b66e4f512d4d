/*
 * Holds a release record: its title, version, creation and release audit fields, a status that
 * starts as DRAFT, and defaults that new tickets can inherit (assignee, ticket type, landscape
 * ids). Extra attributes travel as a JSON string in additionalData, and a parsed copy is cached in
 * deserializedAdditionalData. The getter fills the cache on first use, the setter for the string
 * clears it, and serializeAdditionalData writes the cached object back to the string. Callers that
 * change the parsed object must call serializeAdditionalData afterwards, or only the in-memory
 * copy holds the change.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.ReleaseStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.release.ReleaseIntegrationScenario;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import tools.jackson.core.JacksonException;

@Getter
@Setter
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Release extends AbstractEntity {

    /**
     * Excluded from JSON output and input.
     */
    @JsonIgnore
    String organizationId;

    String title;
    
    String version;

    Date creationDate;

    String createdBy;

    Date releaseDate;

    String releasedBy;

    ReleaseStatus status = ReleaseStatus.DRAFT;
    
    String defaultAssigneeEmail;

    TicketType defaultTicketType;

    String defaultSourceLandscapeId;

    String defaultTargetLandscapeId;

    String defaultMigrationLandscapeId;

    /**
     * Kept out of toString so the raw JSON does not show up in log lines.
     */
    @ToString.Exclude
    String additionalData;

    @JsonIgnore
    AdditionalData deserializedAdditionalData;

    Landscape defaultSourceLandscape;

    Landscape defaultTargetLandscape;

    Landscape defaultMigrationLandscape;

    List<Ticket> tickets;

    List<ReleaseIntegrationScenario> integrationScenarios;

    Integer ticketsCount;
    
    /**
     * Picks the landscape id from the default ticket type: DEVELOPMENT gives the target landscape
     * and MIGRATION gives the migration landscape. Any other type, or a null type, gives null.
     */
    public String getDefaultMainLandscapeId() {
        String landscapeId = null;
        if (TicketType.DEVELOPMENT.equals(defaultTicketType)) {
            landscapeId = defaultTargetLandscapeId;
        } else if (TicketType.MIGRATION.equals(defaultTicketType)) {
            landscapeId = defaultMigrationLandscapeId;
        }
        return landscapeId;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            // Jackson failures are rethrown as the model's unchecked serialization exception,
            // keeping the cause.
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for TestCase model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields a fresh empty AdditionalData, so a release that has no stored
            // data still gets an object to work with.
            return serializedAdditionalData != null
                    ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                    : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for TestCase model.", serializedAdditionalData), ex);
        }
    }

    /**
     * Ignored by Jackson so that serializing a release does not recurse into itself.
     */
    @JsonIgnore
    public Release getSelf() {
        return this;
    }

    // Parsed lazily from additionalData and cached until additionalData is replaced
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = Release.deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Drops the cached parsed object so the next getDeserializedAdditionalData call parses the
        // new string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Assigns the field directly instead of using the setter, so the cached object stays in
        // place and matches the string just written.
        this.additionalData = Release.serializeAdditionalData(getDeserializedAdditionalData());
    }

    @NoArgsConstructor
    @Data
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class AdditionalData implements Serializable {
        // Place for additional data
    }
}
