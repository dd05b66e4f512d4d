package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Prepares the API Management objects for synchronization: the API proxies and key value maps read
 * from the agent's system, each paired with its last registered version, and the inner objects of
 * an API proxy (endpoints, policies, resources, documentation): each file of the proxy bundle is
 * paired with the stored inner object of the same type and name; an inner object counts as updated
 * when its content hash differs.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiManagementTrackedObjectTypeSynchronizationService {

    private static final Map<String, TrackedObjectType> FOLDER_TO_OBJECT_TYPE = Map.of(
        "APIProxyEndPoint", TrackedObjectType.API_PROXY_ENDPOINT,
        "APITargetEndPoint", TrackedObjectType.API_TARGET_ENDPOINT,
        "Policy", TrackedObjectType.API_POLICY,
        "FileResource", TrackedObjectType.API_FILE_RESOURCE,
        "APIResource", TrackedObjectType.API_RESOURCE,
        "Documentation", TrackedObjectType.API_DOCUMENTATION
    );

    private final ApiManagementObjectsService apiManagementObjectsService;
    private final ApiProxyObjectClient apiProxyObjectClient;
    private final KeyMapEntriesClient keyMapEntriesClient;
    private final TrackedObjectDao trackedObjectDao;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * The API proxies, or the (encrypted) key value maps, of the agent's system paired with their
     * last registered versions; registered objects the system no longer has are deleted. A filter
     * that skips the type gives none, one with names of the type limits the objects to them. A
     * proxy is updated when it changed after its registered version (undecided without a change
     * date: its synchronization compares the archives), a key value map when its entries differ
     * from those of its registered version.
     */
    public List<ObjectVersionsPair> prepareApiManagementObjectsForSync(
        Agent agent,
        TrackedObjectType objectType,
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter
    ) {
        log.debug("#prepareApiManagementObjectsForSync: agent={}, objectType={}", agent.getSystemId(), objectType);
        Set<String> objectNamesToSynchronize = new HashSet<>();
        if (trackedObjectsSynchronizationFilter != null) {
            if (trackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(objectType)) {
                return new ArrayList<>();
            }
            objectNamesToSynchronize.addAll(trackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<TrackedObject> trackedObjects = new ArrayList<>();
        if (TrackedObjectType.API_PROXY.equals(objectType)) {
            for (ApiProxyMetaData apiProxy : apiProxyObjectClient.getApiObjectMetaData(requestContext)) {
                if (!objectNamesToSynchronize.isEmpty() && !objectNamesToSynchronize.contains(apiProxy.getName())) {
                    continue;
                }
                TrackedObject trackedObject = createMainTrackedObject(agent, objectType, apiProxy.getName(), apiProxy.getChangedBy(), apiProxy.getLifeCycleChangedAt());
                trackedObject.setDisplayedName(apiProxy.getTitle());
                trackedObject.setVersion(apiProxy.getVersion());
                trackedObjects.add(trackedObject);
            }
        } else {
            boolean encrypted = TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(objectType);
            for (KeyMapEntryMetaData keyValueMap : keyMapEntriesClient.getKeyMapEntryMetaDataList(requestContext)) {
                if (keyValueMap.isEncrypted() == encrypted && (objectNamesToSynchronize.isEmpty() || objectNamesToSynchronize.contains(keyValueMap.getName()))) {
                    // A key value map has no change date: it is stamped when it is read.
                    TrackedObject trackedObject = createMainTrackedObject(agent, objectType, keyValueMap.getName(), null, new Date());
                    trackedObject.getDeserializedAdditionalData().setFingerprint(
                        DigestUtils.sha256Hex(keyMapEntriesClient.getKeyToValueMap(keyValueMap.getName(), requestContext).toString())
                    );
                    trackedObject.serializeAdditionalData();
                    trackedObjects.add(trackedObject);
                }
            }
        }
        Map<String, TrackedObject> lastRegisteredVersionsMap = trackedObjectDao
            .searchByCriteria(
                TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
                    objectType, objectNamesToSynchronize, agent.getId(), agent.getOrganizationId()
                ),
                true
            )
            .stream()
            .collect(Collectors.toMap(TrackedObject::getName, Function.identity()));
        List<ObjectVersionsPair> preparedPairs = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            if (TrackedObjectType.API_PROXY.equals(objectType)) {
                ObjectVersionsPair pair = ObjectVersionsPairFactory.buildObjectVersionsPair(lastRegisteredVersionsMap, trackedObject);
                if (trackedObject.getLastChangeDate() == null && ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED.equals(pair.getType())) {
                    pair.setType(ObjectVersionsPair.Type.UNDEFINED);
                }
                preparedPairs.add(pair);
            } else {
                preparedPairs.add(ObjectVersionsPairFactory.buildObjectVersionsPairByFingerprint(lastRegisteredVersionsMap, trackedObject));
            }
        }
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(preparedPairs, lastRegisteredVersionsMap);
        return preparedPairs;
    }

    public List<ObjectVersionsPair> prepareApiProxyInnerObjectsForSync(
        Agent agent,
        ObjectVersionsPair apiProxyObjectVersionsPair,
        ApiProxyModel apiProxyModel,
        List<CttObjectSynchronizationResult> failedSynchronizationResults
    ) {
        List<ObjectVersionsPair> preparedPairs = new ArrayList<>();
        Map<String, TrackedObject> existingInnerObjects = new HashMap<>();
        for (TrackedObject innerObject : apiManagementObjectsService.getInnerTrackedObjectsForApiProxy(agent, apiProxyObjectVersionsPair.getOldVersionObject(), true)) {
            existingInnerObjects.put(buildKey(innerObject.getObjectType(), innerObject.getName()), innerObject);
        }
        TrackedObject apiProxy = apiProxyObjectVersionsPair.getNewVersionObject();
        if (apiProxyModel != null && apiProxy != null) {
            for (Map.Entry<String, byte[]> innerFile : apiProxyModel.getInnerApiProxyObjects().entrySet()) {
                String fileNameWithLocation = innerFile.getKey();
                String[] path = fileNameWithLocation.split("/");
                TrackedObjectType objectType = path.length > 1 ? FOLDER_TO_OBJECT_TYPE.get(path[path.length - 2]) : null;
                if (objectType == null) {
                    continue;
                }
                String name = FilenameUtils.getBaseName(fileNameWithLocation);
                try {
                    TrackedObject newInnerObject = createInnerTrackedObject(agent, apiProxy, objectType, name, innerFile.getValue());
                    TrackedObject existingInnerObject = existingInnerObjects.remove(buildKey(objectType, name));
                    ObjectVersionsPair pair = new ObjectVersionsPair(newInnerObject, existingInnerObject);
                    if (existingInnerObject == null) {
                        pair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
                    } else {
                        newInnerObject.setGroupId(existingInnerObject.getGroupId());
                        pair.setType(existingInnerObject.isDeleted() || !Objects.equals(existingInnerObject.getHash(), newInnerObject.getHash())
                            ? ObjectVersionsPair.Type.OBJECT_IS_UPDATED
                            : ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
                    }
                    preparedPairs.add(pair);
                } catch (Exception ex) {
                    log.warn("Couldn't prepare inner object {} of API proxy {}: {}", fileNameWithLocation, apiProxy.getName(), ExceptionUtils.getRootCauseMessage(ex));
                    failedSynchronizationResults.add(new CttObjectSynchronizationResult(
                        null, null, name, objectType, null, true, false, false, ExceptionUtils.getRootCauseMessage(ex)
                    ));
                }
            }
        }
        for (TrackedObject removedInnerObject : existingInnerObjects.values()) {
            if (!removedInnerObject.isDeleted()) {
                ObjectVersionsPair pair = new ObjectVersionsPair(null, removedInnerObject);
                pair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                preparedPairs.add(pair);
            }
        }
        return preparedPairs;
    }

    private static TrackedObject createMainTrackedObject(Agent agent, TrackedObjectType objectType, String name, String changeBy, Date lastChangeDate) {
        TrackedObject trackedObject = TrackedObjectsFactory.createNewObject(agent, objectType, name, null, null, changeBy, lastChangeDate);
        trackedObject.setGroupId(UUID.randomUUID().toString());
        return trackedObject;
    }

    private static TrackedObject createInnerTrackedObject(Agent agent, TrackedObject apiProxy, TrackedObjectType objectType, String name, byte[] payload) {
        TrackedObject innerObject = new TrackedObject();
        innerObject.getDeserializedAdditionalData().setSystemId(agent.getSystemId());
        innerObject.setOrganizationId(agent.getOrganizationId());
        innerObject.setAgentId(agent.getId());
        innerObject.setGroupId(UUID.randomUUID().toString());
        innerObject.setRegistryType(RegistryType.API_MANAGEMENT);
        innerObject.setObjectType(objectType);
        innerObject.setName(name);
        innerObject.setSwcName(apiProxy.getName());
        innerObject.setChangeBy(apiProxy.getChangeBy());
        innerObject.setLastChangeDate(apiProxy.getLastChangeDate());
        innerObject.setCreationDate(new Date());
        innerObject.setHash(DigestUtils.sha256Hex(payload));
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(agent.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        innerObject.setPayloadId(payloadEntry.getId());
        innerObject.setPayloadEntry(payloadEntry);
        innerObject.serializeAdditionalData();
        return innerObject;
    }

    private static String buildKey(TrackedObjectType objectType, String name) {
        return objectType + "/" + name;
    }
}
