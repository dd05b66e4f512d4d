package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;

/**
 * Where alert notifications are sent: an e-mail address or an HTTP(S) endpoint. The connection
 * data is JSON in additionalData; the password is kept encrypted.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ExternalIntegration extends AbstractEntity {

    private String organizationId;

    private String name;

    private ExternalIntegrationType integrationType;

    private String modifiedBy;

    private Date modificationDate;

    @ToString.Exclude
    private String additionalData;

    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    @Override
    public String getEntityTitle() {
        return name;
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for ExternalIntegration model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for ExternalIntegration model.", serializedAdditionalData), ex);
        }
    }

    @Data
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {

        private String email;

        private String url;

        private boolean basicAuth;

        private String username;

        @ToString.Exclude
        private String password;
    }
}
