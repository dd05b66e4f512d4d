package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;

/**
 * A transport of objects through the items (systems) of a landscape: one source transport item per
 * object, followed by one item per target system it is imported into.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Transport extends AbstractEntity {

    private String organizationId;

    private String landscapeId;

    private String name;

    private String technicalTransportId;

    private String description;

    private TransportStatus status;

    private TransportType transportType;

    private boolean active;

    private String batchId;

    private Date creationDate;

    private String createdBy;

    private String additionalData;

    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    @ToString.Exclude
    private Landscape landscape;

    @ToString.Exclude
    private List<TransportItem> transportItems;

    @ToString.Exclude
    private List<Ticket> tickets;

    @Override
    public String getEntityTitle() {
        return technicalTransportId;
    }

    public List<TransportItem> getTransportItems() {
        if (transportItems == null) {
            transportItems = new ArrayList<>();
        }
        return transportItems;
    }

    public List<Ticket> getTickets() {
        if (tickets == null) {
            tickets = new ArrayList<>();
        }
        return tickets;
    }

    @JsonIgnore
    public List<TransportItem> getSourceTransportItems() {
        return getTransportItems().stream().filter(TransportItem::isSourceTransportItem).toList();
    }

    /**
     * An active transport that is not in a final status and still has a target to import into.
     */
    @JsonIgnore
    public boolean isPossibleToImport() {
        return active
            && !Arrays.asList(TransportStatus.finalStatuses()).contains(status)
            && getLandscapeItemIdToImportTo() != null;
    }

    /**
     * The first target landscape item (in landscape order) that still has an item not imported;
     * null when everything is imported or the landscape is not loaded.
     */
    @JsonIgnore
    public String getLandscapeItemIdToImportTo() {
        if (landscape == null) {
            return null;
        }
        for (LandscapeItem targetLandscapeItem : landscape.getTargetLandscapeItems()) {
            boolean notImported = getTransportItems().stream()
                .filter(item -> targetLandscapeItem.getId().equals(item.getLandscapeItemId()))
                .anyMatch(item -> !item.isImportedOrAlreadyExists());
            if (notImported) {
                return targetLandscapeItem.getId();
            }
        }
        return null;
    }

    /**
     * An active transport with a target landscape item whose items were imported.
     */
    @JsonIgnore
    public boolean isPossibleToRollback() {
        return active && getLandscapeItemIdToRollback() != null;
    }

    /**
     * An active transport, not in a final status, with a target landscape item its objects were
     * imported into (or already existed in).
     */
    @JsonIgnore
    public boolean isPossibleToCompleteTransport() {
        return active
            && !Arrays.asList(TransportStatus.finalStatuses()).contains(status)
            && getLandscapeItemIdToCompleteTransport() != null;
    }

    /**
     * The last target landscape item (in landscape order) that has an imported item to revert.
     */
    @JsonIgnore
    public String getLandscapeItemIdToRollback() {
        return getLastTargetLandscapeItemIdWithItemsInStatus(TransportItemStatus.IMPORTED_SUCCESSFULLY);
    }

    /**
     * The last target landscape item (in landscape order) that objects were imported into.
     */
    @JsonIgnore
    public String getLandscapeItemIdToCompleteTransport() {
        return getLastTargetLandscapeItemIdWithItemsInStatus(TransportItemStatus.IMPORTED_SUCCESSFULLY, TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
    }

    private String getLastTargetLandscapeItemIdWithItemsInStatus(TransportItemStatus... statuses) {
        if (landscape == null) {
            return null;
        }
        List<TransportItemStatus> wantedStatuses = Arrays.asList(statuses);
        List<LandscapeItem> targetLandscapeItems = landscape.getTargetLandscapeItems();
        for (int index = targetLandscapeItems.size() - 1; index >= 0; index--) {
            String landscapeItemId = targetLandscapeItems.get(index).getId();
            boolean found = getTransportItems().stream()
                .anyMatch(item -> landscapeItemId.equals(item.getLandscapeItemId()) && wantedStatuses.contains(item.getStatus()));
            if (found) {
                return landscapeItemId;
            }
        }
        return null;
    }

    /**
     * Records which transport process (request) imports or reverts the transport, and when it
     * started; the change is written to additionalData at once.
     */
    public void initImportProcessInfoOnImportOrRollbackStart(String requestId, boolean rollback) {
        AdditionalData data = getDeserializedAdditionalData();
        data.setImportProcessRequestId(requestId);
        data.setRollback(rollback);
        data.setImportProcessStartDate(new Date());
        ImportProcessInfo importProcessInfo = new ImportProcessInfo();
        importProcessInfo.setRequestId(requestId);
        importProcessInfo.setRollback(rollback);
        importProcessInfo.setStartDate(data.getImportProcessStartDate());
        data.setImportProcessInfo(importProcessInfo);
        serializeAdditionalData();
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
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for Transport model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for Transport model.", serializedAdditionalData), ex);
        }
    }

    @Data
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {

        private RegistryType registryType;

        private boolean importOnlyIFlowConfiguration;

        private boolean setTransportConfigurationAsDefaultValuesForEdgeRuntime;

        /**
         * Changelist created by a PI directory web-service import and left to be activated.
         */
        private String createdChangelistToActivate;

        private String agreementsArchiveId;

        private String importProcessRequestId;

        private boolean rollback;

        private Date importProcessStartDate;

        /**
         * The last import (or rollback) process of the transport: its request, start and end.
         */
        private ImportProcessInfo importProcessInfo;
    }

    /**
     * When an import or rollback process of a transport ran.
     */
    @Data
    @NoArgsConstructor
    public static class ImportProcessInfo implements Serializable {

        private String requestId;

        private boolean rollback;

        private Date startDate;

        private Date endDate;
    }
}
