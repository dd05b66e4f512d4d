/*
 * Entity model for a landscape item that keeps its extra data as a raw JSON string alongside a
 * cached, parsed AdditionalData object. Reading the parsed view deserializes the string on first
 * access and caches it, and setting the string drops that cache. Changes made through the parsed
 * view reach the string only when the no-argument serializeAdditionalData() runs, so call it
 * before the string is read or stored. The builder runs through the private constructor, and
 * equality combines the superclass comparison with the fields marked for inclusion.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.core.JacksonException;

@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@NoArgsConstructor
public class LandscapeItem extends AbstractEntity {

    public static final String LANDSCAPE_ITEM_DEFINITION_TEMPLATE = "%s(%s)";

    @EqualsAndHashCode.Include
    private String agentId;

    @EqualsAndHashCode.Include
    private String landscapeId;

    @EqualsAndHashCode.Include
    private String tagId;

    @EqualsAndHashCode.Include
    private String systemDescription;

    @EqualsAndHashCode.Include
    private boolean virtual;

    @EqualsAndHashCode.Include
    private int orderNum;

    @EqualsAndHashCode.Include
    private boolean requireApproval;

    /**
     * Raw JSON form of AdditionalData and the value that gets stored; the cached parsed object
     * below is derived from it.
     */
    private String additionalData;

    // lazily parsed from additionalData
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private String agentSystemId;

    private boolean possibilityToImportTo = false;

    private boolean possibilityToCompleteTransport = false;

    private boolean possibilityToRollback = false;

    private boolean allTransportItemsAlreadyImported = false;

    private boolean allTransportItemsSkipped = false;

    @Setter(AccessLevel.PUBLIC)
    private List<UserInfo> reviewers;

    @Setter(AccessLevel.PUBLIC)
    @JsonIgnore
    private Agent agent;

    /**
     * Ignored for JSON so Jackson does not try to serialize the object as a property of itself.
     */
    @JsonIgnore
    public LandscapeItem getSelf() {
        return this;
    }

    /**
     * The builder also sets tagId and the completion and rollback flags, so a toBuilder copy
     * keeps them.
     */
    @Builder(toBuilder = true)
    private LandscapeItem(
        String id,
        String agentId,
        String landscapeId,
        String tagId,
        String systemDescription,
        boolean virtual,
        int orderNum,
        boolean requireApproval,
        String additionalData,
        String agentSystemId,
        boolean possibilityToImportTo,
        boolean possibilityToCompleteTransport,
        boolean possibilityToRollback,
        boolean allTransportItemsAlreadyImported,
        boolean allTransportItemsSkipped,
        List<UserInfo> reviewers,
        Agent agent
    ) {
        // The cached parsed data is not a builder parameter, so a toBuilder copy re-parses from
        // additionalData, and parsed edits not yet serialized are not carried over.
        super(id);
        this.agentId = agentId;
        this.landscapeId = landscapeId;
        this.tagId = tagId;
        this.systemDescription = systemDescription;
        this.virtual = virtual;
        this.orderNum = orderNum;
        this.requireApproval = requireApproval;
        this.additionalData = additionalData;
        this.agentSystemId = agentSystemId;
        this.possibilityToImportTo = possibilityToImportTo;
        this.possibilityToCompleteTransport = possibilityToCompleteTransport;
        this.possibilityToRollback = possibilityToRollback;
        this.allTransportItemsAlreadyImported = allTransportItemsAlreadyImported;
        this.allTransportItemsSkipped = allTransportItemsSkipped;
        this.reviewers = reviewers;
        this.agent = agent;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            // The failing object's toString is put into the message, and the Jackson exception is
            // kept as the cause.
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for LandscapeItem model.", additionalData),
                ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string yields a fresh default object: an empty reviewer list and
            // deployAfterTransport false.
            return serializedAdditionalData != null ?
                jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for LandscapeItem model.", serializedAdditionalData),
                ex
            );
        }
    }

    public static String createLandscapeItemDefinition(String systemDescription, String agentSystemId) {
        // A blank or null system id falls back to a placeholder, for example ("ERP", "  ") gives
        // "ERP(no-data)" and ("ERP", "P01") gives "ERP(P01)".
        return String.format(LANDSCAPE_ITEM_DEFINITION_TEMPLATE, systemDescription, StringUtils.defaultIfBlank(agentSystemId, "no-data"));
    }

    public String getLandscapeItemDefinition() {
        return createLandscapeItemDefinition(systemDescription, agentSystemId);
    }

    public AdditionalData getDeserializedAdditionalData() {
        // The parse result is cached, so later edits to the returned object persist between calls
        // until the raw string is replaced.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // The cache is cleared so the next read parses the new string instead of returning data
        // for the old one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Going through the getter means a never-parsed string is parsed and rewritten, which also
        // normalizes its JSON form.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private List<String> reviewerEmails;
        /**
         * Stays false when built with no arguments or when the JSON has no such key.
         */
        private boolean deployAfterTransport = false;

        public List<String> getReviewerEmails() {
            // A null list is replaced with a mutable empty list on read, so callers can add emails
            // directly to the returned list.
            if (reviewerEmails == null) {
                reviewerEmails = new ArrayList<>();
            }
            return reviewerEmails;
        }
    }

}
