/*
 * Tagging rule entity whose extra settings, an object scope filter and tagging process info, are
 * held as a JSON string in additionalData, with a cached object form beside it. Reading
 * getDeserializedAdditionalData parses the string on first use. A blank string yields a default
 * holding a NullObjectScopeCriteria and empty process info. After the cached object is changed,
 * serializeAdditionalData() must be called to write it back into the string. Both directions use
 * the inherited jsonMapper and wrap Jackson failures in the module's own exceptions.
 */
package com.garravan.irt.common.model.ctt.taggingrule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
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

@Getter
@Setter
@ToString
public class TaggingRule extends AbstractEntity {

    private String tagName;
    private String tagId;
    private String displayedName;
    private String complexityRate;
    private String description;
    private TrackedObjectType objectType;
    private Platform platform;
    private EvaluatorType evaluatorType;
    private String condition;
    private Date creationDate;
    private String createdBy;
    private String organizationId;
    private Date lastCriteriaChangeDate;
    private List<Agent> agents;
    private boolean applyConditionToInternalPayload;
    private boolean applyOnSynchronization;
    private String additionalData;

    /**
     * Left out of JSON so only the string form is written; it is filled on demand.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            // The message includes the object's toString, and the Jackson exception is kept as the
            // cause.
            throw new DataSerializationException(
                    String.format("Error occurred while serializing additional data %s for TaggingRule model.", additionalData),
                    ex
            );
        }
    }

    // Lazily deserializes the stored additional data on first access
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            // The cache is built only while null, so a later change to additionalData leaves it
            // unchanged until it is reset to null.
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static void deserializeAdditionalData(TaggingRule taggingRule) {
        // Blank covers null, empty and whitespace-only strings. These get a default object instead
        // of null, so callers need not check for null.
        if (StringUtils.isNotBlank(taggingRule.additionalData)) {
            taggingRule.setDeserializedAdditionalData(deserializeAdditionalData(taggingRule.additionalData));
        } else {
            taggingRule.setDeserializedAdditionalData(new AdditionalData(new NullObjectScopeCriteria(), new TaggingProcessInfo()));
        }
    }

    /**
     * Malformed JSON surfaces as DataDeserializationException, not as a Jackson exception.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                    String.format("Error occurred while deserializing additional data %s for TaggingRule model.", serializedAdditionalData),
                    ex
            );
        }
    }

    public void serializeAdditionalData() {
        // Going through the getter means a never-read rule still writes a value. For blank input
        // that value is the default object, which then replaces the blank string.
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {

        private ObjectScopeCriteria objectScopeCriteria;
        private TaggingProcessInfo taggingProcessInfo;

        /**
         * Created and stored on first read, so JSON without this field still gives callers an
         * object, and that object is written on the next serialization.
         */
        public TaggingProcessInfo getTaggingProcessInfo() {
            if (taggingProcessInfo == null) {
                taggingProcessInfo = new TaggingProcessInfo();
            }
            return taggingProcessInfo;
        }

    }

}
