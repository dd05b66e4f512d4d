/*
 * Holds the monitoring settings of one integration object and keeps its extra settings in two
 * forms: a JSON string and a lazily parsed AdditionalData object. Reads go through
 * getDeserializedAdditionalData, which parses the string once and caches the result.
 * setAdditionalData drops that cache so the next read parses again. Changes made to the cached
 * object reach the string only after serializeAdditionalData runs, and initCpiOptions calls it
 * itself. createMonitoredMessage starts a message record linked to this monitor.
 */
package com.garravan.irt.common.model.monitoring;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;

@Getter
@Setter
@ToString(callSuper = true)
public class IntegrationObjectMonitor extends AbstractEntity {

    /**
     * Monitored IntegrationObject id
     */
    private String integrationObjectId;

    /**
     * Date of last polling by this IntegrationObject
     */
    private Date lastPollingDate;

    /**
     * Persistence period of monitored payload
     */
    private Integer persistencePeriod;

    /**
     * User organisation ID
     */
    @JsonIgnore
    private String organizationId;

    /**
     * Serialized additional data
     */
    private String additionalData;

    /**
     * Cache of the parsed additionalData, left out of JSON; null means it has not been parsed yet
     * or was cleared by setAdditionalData.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * Agent that monitors this IntegrationObject
     */
    private String agentId;

    private IntegrationObject integrationObject;

    /**
     * Replaces a null string with an empty JSON object and stores it, so callers never receive
     * null; the cached parsed value is left as it is.
     */
    public String getAdditionalData() {
        if (additionalData == null) {
            additionalData = "{}";
        }
        return additionalData;
    }

    /**
     * Creates new instance of MonitoredMessage with
     * REQUIRES_PAYLOAD_DOWNLOADING status and fills organization id field
     */
    public MonitoredMessage createMonitoredMessage() {
        MonitoredMessage monitoredMessage = new MonitoredMessage();

        // Links the message to this monitor by its id and copies the organisation; the
        // registration date is the moment of creation.
        monitoredMessage.setIntegrationObjectMonitorId(id);
        monitoredMessage.setPostProcessingStatus(PostProcessingStatus.REQUIRES_PAYLOAD_DOWNLOADING);
        monitoredMessage.setRegistrationDate(new Date());
        monitoredMessage.setOrganizationId(organizationId);

        return monitoredMessage;
    }

    /**
     * Replaces the whole CPI options block with the given flags; other AdditionalData content is
     * kept because the cached object is modified rather than rebuilt.
     */
    public void initCpiOptions(
        boolean downloadAttachments,
        boolean downloadPersistedMessages,
        boolean downloadMessageProcessingLogs,
        boolean downloadDataStoreEntries,
        boolean downloadCustomHeaders
    ) {
        IntegrationObjectMonitor.CpiOptions cpiOptions = new IntegrationObjectMonitor.CpiOptions();
        cpiOptions.setDownloadAttachments(downloadAttachments);
        cpiOptions.setDownloadPersistedMessages(downloadPersistedMessages);
        cpiOptions.setDownloadMessageProcessingLogs(downloadMessageProcessingLogs);
        cpiOptions.setDownloadDataStoreEntries(downloadDataStoreEntries);
        cpiOptions.setDownloadCustomHeaders(downloadCustomHeaders);
        getDeserializedAdditionalData().setCpiOptions(cpiOptions);
        // Needed after the change, otherwise additionalData would still hold the old options while
        // the cache holds the new ones.
        serializeAdditionalData();
    }

    /**
     * Parses on first use and caches the result; a null string gives an empty AdditionalData whose
     * cpiOptions are later created with all flags true.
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
                String.format(
                    "Error occurred while serializing additional data %s for IntegrationObjectMonitor model.",
                    additionalData
                ),
                ex
            );
        }
    }

    /**
     * A null input yields an empty AdditionalData instead of an error; malformed JSON is wrapped
     * in DataDeserializationException with the raw string in its message.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ?
                jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) :
                new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format(
                    "Error occurred while deserializing additional data %s for IntegrationObjectMonitor model.",
                    serializedAdditionalData
                ),
                ex
            );
        }
    }

    public static void deserializeAdditionalData(IntegrationObjectMonitor integrationObjectMonitor) {
        // Reads the field directly rather than through getAdditionalData, so a null string is not
        // first turned into "{}"; both routes give an empty object.
        integrationObjectMonitor.setDeserializedAdditionalData(deserializeAdditionalData(integrationObjectMonitor.additionalData));
    }

    /**
     * Clears the cache first so a later getDeserializedAdditionalData parses the new string
     * instead of returning stale data.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Data
    public static class AdditionalData implements Serializable {

        private CpiOptions cpiOptions;

        /**
         * Creates default options on demand, so JSON lacking cpiOptions still yields a usable
         * all-true object, which is then kept in this instance.
         */
        public CpiOptions getCpiOptions() {
            if (cpiOptions == null) {
                cpiOptions = new CpiOptions();
            }
            return cpiOptions;
        }
    }

    /**
     * Every flag defaults to true; when Jackson builds it through the no-argument constructor, a
     * flag absent from the JSON stays true, e.g. {"downloadAttachments":false} leaves the other
     * four enabled.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CpiOptions implements Serializable {
        private boolean downloadAttachments = true;
        private boolean downloadPersistedMessages = true;
        private boolean downloadMessageProcessingLogs = true;
        private boolean downloadDataStoreEntries = true;
        private boolean downloadCustomHeaders = true;
    }

}
