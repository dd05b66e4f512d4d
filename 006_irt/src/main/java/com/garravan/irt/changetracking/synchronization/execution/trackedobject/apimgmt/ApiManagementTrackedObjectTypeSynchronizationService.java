package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt;

import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Prepares the inner objects of an API proxy (endpoints, policies, resources, documentation) for
 * synchronization: each file of the proxy bundle is paired with the stored inner object of the
 * same type and name; an inner object counts as updated when its content hash differs.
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
