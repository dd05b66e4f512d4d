/*
 * Models one audit record: when and by whom it was created, its event name, type and level, a
 * header and body text, links to audited entities, and extra data kept as a JSON string. The
 * parsed form of that string is cached lazily in deserializedAdditionalData. setAdditionalData
 * clears the cache, and serializeAdditionalData() writes the cache back into the string. To change
 * extra data, edit the object returned by the getter, then serialize it before reading
 * additionalData.
 */
package com.garravan.irt.common.model.audit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;

/**
 * Audit entry. Stores information about certain change.
 */

@NoArgsConstructor
@Setter
@Getter
@ToString
public class AuditEntry extends AbstractEntity {

    public static final int MAX_MESSAGE_HEADER_LENGTH = 1000;

    private Date creationDate;
    private String createdBy;
    private String groupId;
    //default order number is 1
    private int orderNumber = 1;
    private EventName eventName;
    private EventType eventType;
    private EventLevel eventLevel;
    private String messageHeader;
    @ToString.Exclude
    private String message;

    /**
     * Excluded from JSON, so it is neither written nor read when the entry goes through Jackson.
     */
    @JsonIgnore
    private String organizationId;

    private String additionalData;

    /**
     * Cache of the parsed additionalData; JsonIgnore keeps only the string form in JSON.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private List<EntityToAuditEntryLink> entityToAuditEntryLinks;

    /**
     * Creates the list on first access, so callers can add links without a null check even if a
     * setter stored null.
     */
    public List<EntityToAuditEntryLink> getEntityToAuditEntryLinks() {
        if (entityToAuditEntryLinks == null) {
            entityToAuditEntryLinks = new ArrayList<>();
        }
        return entityToAuditEntryLinks;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for Audit Entry model.", additionalData), ex
            );
        }
    }

    /**
     * Expects non-null text; the AuditEntry overload below supplies an empty object for a null
     * field instead of calling here. Parse errors become DataDeserializationException carrying the
     * input text.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for Audit Entry model.", serializedAdditionalData), ex
            );
        }
    }

    public static void deserializeAdditionalData(AuditEntry auditEntry) {
        // A null field yields a fresh empty AdditionalData rather than null.
        if (auditEntry.additionalData != null) {
            auditEntry.setDeserializedAdditionalData(
                    deserializeAdditionalData(auditEntry.additionalData)
            );
        } else {
            auditEntry.setDeserializedAdditionalData(new AuditEntry.AdditionalData());
        }
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache forces the next read to parse the new text instead of returning the
        // old object.
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Parses on the first call and then returns the same instance, so changes made through it are
     * kept until serializeAdditionalData() stores them.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    /**
     * Wrapper for extra event payloads; the all-args constructor builds it directly around a
     * PiModuleManagementAuditEventData.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode
    public static class AdditionalData implements Serializable {
        private PiModuleManagementAuditEventData piModuleManagementAuditEventData;
    }
}
