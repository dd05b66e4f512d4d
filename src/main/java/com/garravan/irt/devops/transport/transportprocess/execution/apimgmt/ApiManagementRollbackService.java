package com.garravan.irt.devops.transport.transportprocess.execution.apimgmt;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.apimgmt.TransportedApiManagementObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * Rolls an API Management transport back on the target: each imported API proxy or key value map
 * gets back the version it had before the import, or is deleted when the import created it.
 */
@Slf4j
@Service
public class ApiManagementRollbackService {

    private final TransportDao transportDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TargetTransportItemHandler targetTransportItemHandler;
    private final RequestContextCreationService requestContextCreationService;
    private final ApiProxyObjectClient apiProxyObjectClient;
    private final KeyMapEntriesClient keyMapEntriesClient;
    private final ObjectMapper jsonObjectMapper;

    public ApiManagementRollbackService(
        TransportDao transportDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TargetTransportItemHandler targetTransportItemHandler,
        RequestContextCreationService requestContextCreationService,
        ApiProxyObjectClient apiProxyObjectClient,
        KeyMapEntriesClient keyMapEntriesClient,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper
    ) {
        this.transportDao = transportDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.requestContextCreationService = requestContextCreationService;
        this.apiProxyObjectClient = apiProxyObjectClient;
        this.keyMapEntriesClient = keyMapEntriesClient;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    /**
     * Nothing on the target is touched when the validation of the items fails. API proxies are
     * rolled back before the key value maps they may read.
     */
    @Transactional
    public List<TransportedApiManagementObject> rollback(TransportProcess transportProcess) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();

        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap = new HashMap<>();
        List<TransportItem> targetTransportItems = targetTransportItemHandler.filterTargetTransportItemsThatHaveTrackedObjectsAndCanBeRolledBack(
            startTransportProcessRequest.getTargetTransportItems(),
            targetAgent,
            previousVersionsOfTrackedObjectsMap,
            batchMode
        );
        List<TransportedApiManagementObject> revertedObjects = new ArrayList<>();
        if (!targetTransportItemHandler.validateTargetTransportItemsBeforeRollback(targetTransportItems, transportProcess, previousVersionsOfTrackedObjectsMap)) {
            return revertedObjects;
        }
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

        for (TrackedObjectType objectType : List.of(TrackedObjectType.API_PROXY, TrackedObjectType.KEY_VALUE_MAP, TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP)) {
            List<TransportItem> transportItemsOfType = targetTransportItems.stream()
                .filter(transportItem -> objectType.equals(transportItem.getTrackedObject().getObjectType()))
                .toList();
            if (transportItemsOfType.isEmpty()) {
                continue;
            }
            transportProcess.logProgress(String.format("Processing rollback of %d %s objects", transportItemsOfType.size(), objectType.getTitle()));
            for (int index = 0; index < transportItemsOfType.size(); index++) {
                TransportItem transportItem = transportItemsOfType.get(index);
                ObjectTransportContext objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(transportItem.getId());
                try {
                    targetTransportItemHandler.validateTargetTransportItemBeforeRollback(objectTransportContext, transportItem, previousVersionsOfTrackedObjectsMap);
                    TrackedObject currentState = transportItem.getTrackedObject();
                    transportProcess.logProgress(String.format("%d/%d: processing rollback for %s %s",
                        index + 1, transportItemsOfType.size(), objectType.getTitle(), currentState.getName()));
                    transportProcess.syncResult();

                    if (TransportProcessStatus.SKIPPED.equals(objectTransportContext.getStatus())) {
                        transportDao.updateTransportItem(transportItem, batchMode);
                        continue;
                    }
                    // the import changed nothing on the target
                    if (List.of(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST, TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT)
                        .contains(transportItem.getStatus())) {
                        objectTransportContext.setTransportItemId(transportItem.getId());
                        continue;
                    }

                    TrackedObject stateBeforeImport = transportItem.getTrackedObjectForReverting();
                    Date modificationDate;
                    if (stateBeforeImport == null || stateBeforeImport.isDeleted()) {
                        delete(currentState, targetRequestContext);
                        modificationDate = null;
                        transportProcess.logProgress(String.format("%s %s is deleted", objectType.getTitle(), currentState.getName()));
                    } else {
                        restore(stateBeforeImport, targetRequestContext, batchMode);
                        modificationDate = new Date();
                        transportProcess.logProgress(String.format("%s %s is restored", objectType.getTitle(), currentState.getName()));
                    }
                    TransportedApiManagementObject revertedObject = new TransportedApiManagementObject(currentState.getName(), objectType);
                    targetTransportItemHandler.updateTransportItemAndResultItem(
                        transportItem,
                        objectTransportContext,
                        modificationDate,
                        currentState.getName(),
                        () -> revertedObject,
                        true,
                        batchMode
                    );
                    revertedObjects.add(revertedObject);
                } catch (Exception ex) {
                    log.error("Rollback of {} {} failed", objectType, transportItem.getObjectName(), ex);
                    new DefaultExceptionHandler().handleException(ex, objectTransportContext);
                } finally {
                    transportProcess.syncResult();
                }
            }
        }
        return revertedObjects;
    }

    private void delete(TrackedObject currentState, RequestContext targetRequestContext) {
        if (TrackedObjectType.API_PROXY.equals(currentState.getObjectType())) {
            apiProxyObjectClient.deleteApiProxy(targetRequestContext, currentState.getName());
        } else {
            keyMapEntriesClient.deleteKeyMapEntry(currentState.getName(), targetRequestContext);
        }
    }

    /**
     * Uploads the stored archive of the API proxy, or writes the stored records of the key value
     * map, as they were before the import.
     */
    private void restore(TrackedObject stateBeforeImport, RequestContext targetRequestContext, boolean batchMode) {
        if (TrackedObjectType.API_PROXY.equals(stateBeforeImport.getObjectType())) {
            String apiProxyArchiveId = stateBeforeImport.getDeserializedAdditionalData().getApiProxyArchiveId();
            byte[] apiProxyArchive = StringUtils.isNotBlank(apiProxyArchiveId)
                ? blobStoreEntryDao.getByIdAndOrganizationId(apiProxyArchiveId, stateBeforeImport.getOrganizationId(), batchMode).getDecompressedPayload()
                : null;
            if (ArrayUtils.isEmpty(apiProxyArchive)) {
                throw new ApplicationException(String.format("The archive of API proxy %s before the import isn't stored", stateBeforeImport.getName()));
            }
            apiProxyObjectClient.uploadApiProxy(targetRequestContext, apiProxyArchive);
        } else {
            Map<String, String> keyToValueMap = new LinkedHashMap<>();
            if (StringUtils.isNotBlank(stateBeforeImport.getPayloadId())) {
                byte[] content = blobStoreEntryDao.getByIdAndOrganizationId(stateBeforeImport.getPayloadId(), stateBeforeImport.getOrganizationId(), batchMode)
                    .getDecompressedPayload();
                if (ArrayUtils.isNotEmpty(content)) {
                    keyToValueMap = jsonObjectMapper.readValue(content, new TypeReference<LinkedHashMap<String, String>>() {
                    });
                }
            }
            ApiManagementKeyValueMaps.write(
                keyMapEntriesClient,
                stateBeforeImport.getName(),
                TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(stateBeforeImport.getObjectType()),
                keyToValueMap,
                targetRequestContext
            );
        }
    }
}
