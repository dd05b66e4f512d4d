/*
 * Represents the transport of one tracked object to one landscape item, holding its ids, status,
 * accumulated error text and a JSON string of extra data. That string is read into a cached
 * AdditionalData object on first access. Setting the string clears the cache, and the no-argument
 * serializeAdditionalData writes the cached object back into the string. The static helpers group
 * items into per-landscape chains keyed by the source item's id and attach LandscapeItem objects
 * by id. The tracked-object accessors read the attached TrackedObject when present and otherwise
 * fall back to the XI reference metadata inside the extra data.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

import tools.jackson.core.JacksonException;

@Slf4j
@Getter
@Setter
@ToString(callSuper = true)
public class TransportItem extends AbstractEntity {

    private String transportId;
    private String landscapeItemId;
    private String trackedObjectId;
    private TransportItemStatus status;

    private Date objectModificationDate;

    private String objectName;

    /**
     * Decides how buildSourceTransportItemIdToTransportItemsMap keys this item: by its own id when
     * true, by sourceTransportItemId when false.
     */
    private boolean sourceTransportItem;
    private String sourceTransportItemId;
    private String prevTransportItemId;

    private String errorMessage;
    private String storedTransportConfigurationId;
    private String storedObjectChangesOverviewId;

    /**
     * Serialized JSON form of {@code AdditionalData}.
     */
    private String additionalData;

    /**
     * Lazily deserialized from {@code additionalData}; reset whenever {@code additionalData} is set.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * Filled by initLandscapeItemForTransportItems from landscapeItemId; it stays null until that
     * runs or the id is not found.
     */
    private LandscapeItem landscapeItem;
    private TrackedObject trackedObject;
    private TrackedObject trackedObjectForReverting;
    private String securityContentValidationErrors;

    /**
     * Writes the object with the shared jsonMapper; any JacksonException is rethrown as
     * DataSerializationException whose message includes the object's toString.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for TransportItem model.", additionalData),
                ex
            );
        }
    }

    /**
     * A null string yields a fresh, empty AdditionalData rather than null, which lets the
     * accessors below dereference the result without a null check.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for TransportItem model.", serializedAdditionalData),
                ex
            );
        }
    }

    // Mapping: sourceTransportItemId -> an array of transport items in order defined in the landscape
    // the method allows to get chains of transport items
    public static Map<String, TransportItem[]> buildSourceTransportItemIdToTransportItemsMap(List<TransportItem> transportItems, Landscape landscape) {
        // Collectors.toMap throws IllegalStateException if two landscape items share an id.
        Map<String, LandscapeItem> landscapeItemIdToLandscapeItemsMap = landscape.getLandscapeItems()
            .stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        // LinkedHashMap keeps the chains in the order their first item appears in transportItems.
        Map<String, TransportItem[]> sourceTransportItemIdToTransportItemsMap = new LinkedHashMap<>();
        for (TransportItem transportItem : transportItems) {
            LandscapeItem landscapeItem = landscapeItemIdToLandscapeItemsMap.get(transportItem.getLandscapeItemId());
            // A source item is keyed by its own id and any other item by its
            // sourceTransportItemId; the array, sized to the landscape's item count, is created
            // for whichever member of a chain is seen first, and each item goes to slot orderNum -
            // 1. Example: three landscape items, follower F (orderNum 3, source S) listed before S
            // (orderNum 1) gives S.id -> [S, null, F]. orderNum must lie in 1..size and the
            // landscape item must be found, and a later item in the same slot replaces the earlier
            // one.
            if (transportItem.isSourceTransportItem() && !sourceTransportItemIdToTransportItemsMap.containsKey(transportItem.getId())) {
                sourceTransportItemIdToTransportItemsMap.put(transportItem.getId(), new TransportItem[landscape.getLandscapeItems().size()]);
                sourceTransportItemIdToTransportItemsMap.get(transportItem.getId())[landscapeItem.getOrderNum() - 1] = transportItem;
            } else if (transportItem.isSourceTransportItem()) {
                sourceTransportItemIdToTransportItemsMap.get(transportItem.getId())[landscapeItem.getOrderNum() - 1] = transportItem;
            } else if (!transportItem.isSourceTransportItem() && !sourceTransportItemIdToTransportItemsMap.containsKey(transportItem.getSourceTransportItemId())) {
                sourceTransportItemIdToTransportItemsMap.put(transportItem.getSourceTransportItemId(), new TransportItem[landscape.getLandscapeItems().size()]);
                sourceTransportItemIdToTransportItemsMap.get(transportItem.getSourceTransportItemId())[landscapeItem.getOrderNum() - 1] = transportItem;
            } else {
                sourceTransportItemIdToTransportItemsMap.get(transportItem.getSourceTransportItemId())[landscapeItem.getOrderNum() - 1] = transportItem;
            }
        }
        return sourceTransportItemIdToTransportItemsMap;
    }

    public static void initLandscapeItemForTransportItems(List<TransportItem> transportItems, Map<String, LandscapeItem> idToLandscapeItemMap) {
        // Empty or null inputs leave every item's landscapeItem untouched and only log the sizes.
        if (CollectionUtils.isEmpty(transportItems) || MapUtils.isEmpty(idToLandscapeItemMap)) {
            log.trace(
                "Initialization is skipped. Size of transportItems: {}, size of idToLandscapeItemMap: {}",
                CollectionUtils.size(transportItems),
                MapUtils.size(idToLandscapeItemMap)
            );
            return;
        }
        for (TransportItem transportItem : transportItems) {
            // An id missing from the map sets landscapeItem to null, overwriting any earlier
            // value.
            transportItem.setLandscapeItem(idToLandscapeItemMap.getOrDefault(transportItem.getLandscapeItemId(), null));
        }
    }

    /**
     * Edits made to the returned object live only in this cache until serializeAdditionalData()
     * copies them into the additionalData string.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            this.deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Dropping the cache makes the next getDeserializedAdditionalData read the new string
        // instead of returning data parsed from the old one.
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * If the cache was never loaded, this parses the current string and writes it back, so a null
     * string becomes the JSON of an empty AdditionalData.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public boolean isImportedOrAlreadyExists() {
        // True only for IMPORTED_SUCCESSFULLY or SKIPPED_BECAUSE_ALREADY_EXIST; a null status
        // gives false.
        return Arrays.asList(TransportItemStatus.IMPORTED_SUCCESSFULLY, TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST).contains(getStatus());
    }

    public boolean isRequireSynchronization() {
        return TransportItemStatus.SYNCHRONIZATION_REQUIRED == getStatus();
    }

    /**
     * The attached TrackedObject wins whenever it is set; the XI reference metadata is consulted
     * only when it is null, and the result is null if neither is available.
     */
    public TrackedObjectType getTrackedObjectType() {
        if (trackedObject != null) {
            return trackedObject.getObjectType();
        } else if (getDeserializedAdditionalData().getXiReferenceMetadata() != null) {
            return getDeserializedAdditionalData().getXiReferenceMetadata().getTrackedObjectType();
        } else {
            return null;
        }
    }

    public String getTrackedObjectName() {
        if (trackedObject != null) {
            return trackedObject.getName();
        } else if (getDeserializedAdditionalData().getXiReferenceMetadata() != null) {
            return getDeserializedAdditionalData().getXiReferenceMetadata().getName();
        } else {
            return null;
        }
    }

    /**
     * Takes externalObjectId from the tracked object's own extra data, not from this item's
     * AdditionalData.externalObjectId; the metadata fallback uses its objectId.
     */
    public String getTrackedObjectExternalObjectId() {
        if (trackedObject != null) {
            return trackedObject.getDeserializedAdditionalData().getExternalObjectId();
        } else if (getDeserializedAdditionalData().getXiReferenceMetadata() != null) {
            return getDeserializedAdditionalData().getXiReferenceMetadata().getObjectId();
        } else {
            return null;
        }
    }

    public String getTrackedObjectSwcId() {
        if (trackedObject != null) {
            return trackedObject.getSwcId();
        } else if (getDeserializedAdditionalData().getXiReferenceMetadata() != null) {
            return getDeserializedAdditionalData().getXiReferenceMetadata().getSwcId();
        } else {
            return null;
        }
    }

    /**
     * Messages are joined with a semicolon and newline, so adding "A" then "B" leaves "A;\nB".
     */
    public void addErrorMessage(String newErrorMessage) {
        if (this.errorMessage != null) {
            this.errorMessage = String.format("%s;\n%s", this.errorMessage, newErrorMessage);
        } else {
            this.errorMessage = newErrorMessage;
        }
    }

    public String getObjectDisplayedName() {
        // The displayed name from the extra data is preferred; objectName is used only when it is
        // null.
        String objectDisplayedName = getDeserializedAdditionalData().getObjectDisplayedName();
        return objectDisplayedName != null ? objectDisplayedName : objectName;
    }

    /**
     * Excluded from JSON because a property returning the object itself would recurse endlessly
     * during serialization.
     */
    @JsonIgnore
    public TransportItem getSelf() {
        return this;
    }

    /**
     * Lombok generates accessors, equals and hashCode for every field; the hand-written list
     * getters below replace the generated ones.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {

        private String objectDisplayedName;

        private String correlationExternalVersionId;
        private List<SecurityContentReference> notFoundSecurityContentReferences;
        private boolean canHaveTransportConfiguration;
        private List<String> validationErrors;
        private List<String> validationWarnings;
        private XiReferenceMetadata xiReferenceMetadata;
        private String externalObjectId;
        private boolean proTransportWithExternalTransportManagement;
        private boolean importOnlyIFlowConfiguration;
        private String objectIdOfStateBeforeImport;
        private List<String> cpiDocumentTrackedObjectIdsBeforeImport;
        private boolean synchronizationRequiredAfterRollback;
        private String transportItemIdThatHandledTransportForCurrentItem;
        private String sourceSecurityContentCredentialId;

        /**
         * Kept out of JSON because it is derived from notFoundSecurityContentReferences; each
         * entry reads "name (type name)", and a null list gives an empty result.
         */
        @JsonIgnore
        public List<String> getReadableNotFoundSecurityContentReferences() {
            List<String> readableNotFoundSecurityContentReferences = new ArrayList<>();
            if (notFoundSecurityContentReferences != null) {
                for (SecurityContentReference notFoundSecurityContentReference : notFoundSecurityContentReferences) {
                    readableNotFoundSecurityContentReferences.add(String.format("%s (%s)", notFoundSecurityContentReference.getName(), notFoundSecurityContentReference.getType().getName()));
                }
            }
            return readableNotFoundSecurityContentReferences;
        }

        /**
         * Creates and stores the list on first call so callers can add to it directly; once it has
         * been called, the field serializes as an empty array instead of null.
         */
        public List<String> getValidationErrors() {
            if (validationErrors == null) {
                validationErrors = new ArrayList<>();
            }
            return validationErrors;
        }

        public List<String> getValidationWarnings() {
            if (validationWarnings == null) {
                validationWarnings = new ArrayList<>();
            }
            return validationWarnings;
        }
    }
}
