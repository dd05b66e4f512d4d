/*
 * Represents an OAuth client record whose extra settings are kept as a JSON string in
 * additionalData and, on demand, as a parsed AdditionalData object cached beside it. Reading the
 * parsed form parses the string once, and setAdditionalData drops the cache so the next read
 * parses again. After changing the parsed object, callers must call serializeAdditionalData() to
 * write it back into the string, or the change stays only in memory. Static helpers wrap Jackson
 * failures in the model's own exceptions and map a client to a technical user.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
public class IrtOauthClient extends AbstractEntity {

    private String clientName;

    private String clientId;

    private String organizationId;

    private Date creationDate;

    private String createdBy;

    private String additionalData;

    /**
     * Kept out of JSON output so the record is written only through its additionalData string.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * Parses lazily through the static helper, which stores the result via the setter. A null
     * string yields an empty AdditionalData rather than null.
     */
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
                String.format("Error occurred while serializing additional data %s for IrtOauthClient model.", additionalData), ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            // The message includes the text that failed to parse.
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for IrtOauthClient model.", serializedAdditionalData), ex
            );
        }
    }

    public static void deserializeAdditionalData(IrtOauthClient irtOauthClient) {
        irtOauthClient.setDeserializedAdditionalData(
            deserializeAdditionalData(irtOauthClient.additionalData)
        );
    }

    public static AuthorizedUser toAuthorizedUser(IrtOauthClient irtOauthClient) {
        if (irtOauthClient == null) {
            return null;
        } else {
            TechnicalUser technicalUser = new TechnicalUser();
            technicalUser.setOrganizationId(irtOauthClient.getOrganizationId());
            // For example, client name "billing" gives the name "billing technical user" and the
            // technical ID "billing".
            technicalUser.setName(String.format("%s technical user", irtOauthClient.getClientName()));
            technicalUser.setTechnicalId(irtOauthClient.getClientName());
            return technicalUser;
        }
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first stops a later read from returning data parsed from the previous
        // string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Goes through the getter so that a cache that was never read is filled from the current
        // string before it is written back.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    public static class AdditionalData implements Serializable {

        private String scope;
    }

}
