/*
 * Holds one message-sending request of the testing tool: its target, adapter, payload references
 * and an additionalData JSON string. The string is the stored form, and deserializedAdditionalData
 * caches its parsed AdditionalData. That cache is built on first read and dropped whenever the
 * string is replaced. Callers that edit the cached object must call serializeAdditionalData()
 * afterwards to copy those edits back into the string.
 */
package com.garravan.irt.common.model.testingtool.messagesending;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;

/**
 * toString prints only the four listed identifiers and the superclass output, leaving out the URL,
 * payloads and additional data.
 */
@Getter
@Setter
@ToString(callSuper = true, of = {"integrationObjectId", "organizationId", "collection", "name"})
public class SendMessageRequest extends AbstractEntity {

    private String integrationObjectId;

    private String organizationId;

    private String collection;

    private String name;

    private String url;

    private SupportedAdapterType adapterType;

    private String requestPayloadId;

    private String responsePayloadId;

    private String additionalData;

    private BlobStoreEntry requestPayload;

    private BlobStoreEntry responsePayload;

    private IntegrationObjectType integrationObjectType;

    private String integrationObjectName;

    private String agentSystemId;

    @Data
    public static class AdditionalData implements Serializable {

        private Map<String, Object> requestHeaders;

        private Map<String, Object> responseHeaders;

        private String executionUrl;

        private String responseStatus;

        private Date responseTimeExecution;

        private RequestBodyContentType requestBodyContentType;

        private RequestMethod requestMethod;

        private String correlationId;

        private String runtimeLocationId;

        private String messageProcessingLogId;

        public RequestMethod getRequestMethod() {
            // A request with no method set reports POST.
            return requestMethod != null ? requestMethod : RequestMethod.POST;
        }
    }

    // lazily parsed form of additionalData, reset whenever additionalData changes
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            // Jackson failures are rethrown as the model's serialization exception, with the
            // offending object in the message for context.
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for SendMessageRequest model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (JacksonException ex) {
            // The raw string that failed to parse is put in the message for context.
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for SendMessageRequest model.", serializedAdditionalData), ex);
        }
    }

    public static void deserializeAdditionalData(SendMessageRequest sendMessageRequest) {
        // A null string gives an empty AdditionalData, so callers can set its fields without
        // creating one first.
        if (sendMessageRequest.additionalData != null) {
            sendMessageRequest.setDeserializedAdditionalData(deserializeAdditionalData(sendMessageRequest.additionalData));
        } else {
            sendMessageRequest.setDeserializedAdditionalData(new AdditionalData());
        }
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next getDeserializedAdditionalData parse the new
        // string instead of returning stale values.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (this.deserializedAdditionalData == null) {
            // The static overload stores the parsed result through the setter, which fills the
            // cache.
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public void serializeAdditionalData() {
        // Reading through the getter means a not-yet-parsed string is parsed and re-encoded rather
        // than overwritten with null.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }
}
