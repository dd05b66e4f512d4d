package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeLog;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Prepares the stored state of a PI/PO directory object of the source system for the target
 * system of a landscape (the object's name there comes from the object name mapping) and, when
 * asked, compares it with the object's current version on the target: every property that is
 * added, changed or removed by the transport becomes a change log entry. Subclasses say how the
 * stored payload of their object type is read.
 */
@Slf4j
public abstract class ProAbstractSourceObjectStateProcessor<T> {

    /**
     * Who changed the object and when differs between systems and is not transported.
     */
    private static final Set<String> IGNORED_PROPERTIES = Set.of("administrativeData", "AdministrativeData");

    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TrackedObjectSearchService trackedObjectSearchService;
    protected final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    protected final ObjectMapper jsonObjectMapper;

    protected ProAbstractSourceObjectStateProcessor(BlobStoreEntryDao blobStoreEntryDao,
                                                    TrackedObjectSearchService trackedObjectSearchService,
                                                    TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                                    ObjectMapper jsonObjectMapper) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    protected abstract TrackedObjectType objectType();

    protected abstract T deserialize(byte[] payload);

    /**
     * Prepares the object for the first target landscape item of the landscape.
     */
    public ProSourceObjectState<T> enrichSourceObject(TrackedObject sourceTrackedObject,
                                                      Landscape landscape,
                                                      TransportItem sourceTransportItem,
                                                      boolean compareTargetAndPreparedObjectsIfPossible,
                                                      boolean batchMode) {
        return enrichSourceObject(
            sourceTrackedObject,
            landscape,
            landscape.getFirstTargetLandscapeItem(),
            sourceTransportItem,
            compareTargetAndPreparedObjectsIfPossible,
            batchMode
        );
    }

    /**
     * Prepares the object for the given target landscape item; without one only the source state
     * is read.
     */
    public ProSourceObjectState<T> enrichSourceObject(TrackedObject sourceTrackedObject,
                                                      Landscape landscape,
                                                      LandscapeItem targetLandscapeItem,
                                                      TransportItem sourceTransportItem,
                                                      boolean compareTargetAndPreparedObjectsIfPossible,
                                                      boolean batchMode) {
        T preparedObject = readPayload(sourceTrackedObject, batchMode);
        String targetObjectName = targetLandscapeItem != null
            ? determineTargetObjectName(sourceTrackedObject, landscape, targetLandscapeItem, batchMode)
            : sourceTrackedObject.getName();

        ChangeLog changeLog = new ChangeLog();
        if (!compareTargetAndPreparedObjectsIfPossible || targetLandscapeItem == null || targetLandscapeItem.getAgentId() == null) {
            changeLog.setChangeScope(ChangeLog.ChangeScope.TARGET_STATE_UNKNOWN);
            changeLog.getEntries().add(TransportChangeLogEntry.builder()
                .changesText(String.format("%s %s: the target state is not compared", objectType().getTitle(), targetObjectName))
                .build());
            return new ProSourceObjectState<>(preparedObject, targetObjectName, null, null, changeLog);
        }

        TrackedObject targetTrackedObject = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
            targetObjectName,
            objectType(),
            targetLandscapeItem.getAgentId(),
            sourceTrackedObject.getOrganizationId()
        );
        T targetObject = targetTrackedObject != null ? readPayload(targetTrackedObject, batchMode) : null;
        changeLog.getEntries().addAll(compare(preparedObject, targetObject));
        if (targetObject == null) {
            changeLog.setChangeScope(ChangeLog.ChangeScope.NEW_OBJECT);
            changeLog.getEntries().add(0, TransportChangeLogEntry.builder()
                .changesText(String.format("%s %s will be created on %s", objectType().getTitle(), targetObjectName, targetLandscapeItem.getAgentSystemId()))
                .build());
        } else if (changeLog.getEntries().isEmpty()) {
            changeLog.setChangeScope(ChangeLog.ChangeScope.NO_CHANGES);
            changeLog.getEntries().add(TransportChangeLogEntry.builder()
                .changesText(String.format("%s %s is the same on %s", objectType().getTitle(), targetObjectName, targetLandscapeItem.getAgentSystemId()))
                .build());
        } else {
            changeLog.setChangeScope(ChangeLog.ChangeScope.CHANGED_OBJECT);
        }
        return new ProSourceObjectState<>(preparedObject, targetObjectName, targetTrackedObject, targetObject, changeLog);
    }

    private T readPayload(TrackedObject trackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode);
        if (payloadEntry == null) {
            throw new ApplicationException(String.format("Payload of %s %s wasn't found", objectType().getTitle(), trackedObject.getName()));
        }
        return deserialize(payloadEntry.getDecompressedPayload());
    }

    /**
     * The name the object mapping gives the object on the target, else the source name.
     */
    private String determineTargetObjectName(TrackedObject sourceTrackedObject, Landscape landscape, LandscapeItem targetLandscapeItem, boolean batchMode) {
        TrackedObjectNameMapping nameMapping = trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
            sourceTrackedObject.getOrganizationId(),
            targetLandscapeItem.getId(),
            objectType(),
            sourceTrackedObject.getName(),
            landscape.getSourceLandscapeItemId(),
            batchMode
        );
        return nameMapping != null && nameMapping.getObjectName() != null ? nameMapping.getObjectName() : sourceTrackedObject.getName();
    }

    private List<TransportChangeLogEntry> compare(T preparedObject, T targetObject) {
        Map<String, String> preparedProperties = flatten(preparedObject);
        Map<String, String> targetProperties = flatten(targetObject);
        Set<String> paths = new LinkedHashSet<>(targetProperties.keySet());
        paths.addAll(preparedProperties.keySet());
        List<TransportChangeLogEntry> entries = new ArrayList<>();
        for (String path : paths) {
            String oldValue = targetProperties.get(path);
            String newValue = preparedProperties.get(path);
            if (Objects.equals(oldValue, newValue)) {
                continue;
            }
            String changesText;
            if (oldValue == null) {
                changesText = String.format("%s: set to '%s'", path, newValue);
            } else if (newValue == null) {
                changesText = String.format("%s: '%s' removed", path, oldValue);
            } else {
                changesText = String.format("%s: changed from '%s' to '%s'", path, oldValue, newValue);
            }
            entries.add(TransportChangeLogEntry.builder()
                .propertyPath(path)
                .oldValue(oldValue)
                .newValue(newValue)
                .changesText(changesText)
                .build());
        }
        return entries;
    }

    private Map<String, String> flatten(T object) {
        Map<String, String> properties = new LinkedHashMap<>();
        if (object != null) {
            flatten("", jsonObjectMapper.valueToTree(object), properties);
        }
        return properties;
    }

    private static void flatten(String path, JsonNode node, Map<String, String> properties) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return;
        }
        if (node.isObject()) {
            for (Map.Entry<String, JsonNode> property : node.properties()) {
                if (!IGNORED_PROPERTIES.contains(property.getKey())) {
                    flatten(path + "/" + property.getKey(), property.getValue(), properties);
                }
            }
        } else if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                flatten(path + "[" + i + "]", node.get(i), properties);
            }
        } else {
            properties.put(path.isEmpty() ? "/" : path, node.asString());
        }
    }
}
