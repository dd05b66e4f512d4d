package com.garravan.irt.devops.transport.transportprocess.execution.apimgmt;

import com.garravan.commons.Utils;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.apimgmt.TransportedApiManagementObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;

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
 * Runs the import of an API Management transport process: each API proxy and key value map takes
 * the version of the previous landscape item to the target API Management under the name the
 * landscape maps it to. An API proxy gets the target's endpoint properties of the transport
 * configuration and is imported as zip; a key value map is created or its records are made equal
 * to the version to upload.
 */
@Slf4j
@Service
public class ApiManagementTransportService {

    private final TransportDao transportDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    private final TargetTransportItemHandler targetTransportItemHandler;
    private final RequestContextCreationService requestContextCreationService;
    private final ApiProxyObjectClient apiProxyObjectClient;
    private final KeyMapEntriesClient keyMapEntriesClient;
    private final ObjectMapper jsonObjectMapper;

    public ApiManagementTransportService(
        TransportDao transportDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectSearchService trackedObjectSearchService,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        TargetTransportItemHandler targetTransportItemHandler,
        RequestContextCreationService requestContextCreationService,
        ApiProxyObjectClient apiProxyObjectClient,
        KeyMapEntriesClient keyMapEntriesClient,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper
    ) {
        this.transportDao = transportDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.transportConfigurationSimpleService = transportConfigurationSimpleService;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.requestContextCreationService = requestContextCreationService;
        this.apiProxyObjectClient = apiProxyObjectClient;
        this.keyMapEntriesClient = keyMapEntriesClient;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    /**
     * Key value maps go first, so the API proxies that read them find them. An object another
     * transport of the batch already handled (processedObjectIdsPerTypeMap, by target name) is not
     * imported again. A failing object is recorded on its own and the others go on.
     */
    @Transactional
    public void transport(
        TransportProcess transportProcess,
        Map<TrackedObjectType, Map<String, ObjectTransportContext>> processedObjectIdsPerTypeMap
    ) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Transport transport = startTransportProcessRequest.getTransport();
        Landscape landscape = transport.getLandscape();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();
        Map<String, TransportItem> transportItemsMap = Utils.buildIdToObjectMap(transport.getTransportItems(), AbstractEntity::getId);
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(startTransportProcessRequest.getTargetAgent());

        for (TrackedObjectType objectType : List.of(TrackedObjectType.KEY_VALUE_MAP, TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP, TrackedObjectType.API_PROXY)) {
            List<ObjectTransportContext> objectsOfType = transportProcess.getResultItems().stream()
                .filter(objectTransportContext -> objectType.equals(objectTransportContext.getSourceTrackedObjectType()))
                .toList();
            if (objectsOfType.isEmpty()) {
                continue;
            }
            transportProcess.logProgress(String.format("Processing %d %s objects", objectsOfType.size(), objectType.getTitle()));
            Map<String, ObjectTransportContext> alreadyProcessedObjectsMap = processedObjectIdsPerTypeMap.computeIfAbsent(objectType, key -> new HashMap<>());
            for (int index = 0; index < objectsOfType.size(); index++) {
                ObjectTransportContext objectTransportContext = objectsOfType.get(index);
                TransportItem targetTransportItem = transportItemsMap.get(objectTransportContext.getTransportItemId());
                TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
                try {
                    ApiManagementTransportUtils.ApiManagementObjectIdAndName newIdAndName =
                        ApiManagementTransportUtils.getNewApiManagementObjectIdAndName(sourceTrackedObject, landscape, targetLandscapeItem);
                    String newObjectId = newIdAndName.getApiManagementObjectId();
                    transportProcess.logProgress(String.format("%d/%d: processing %s %s mapped from %s",
                        index + 1, objectsOfType.size(), objectType.getTitle(), newObjectId, sourceTrackedObject.getName()));
                    transportProcess.syncResult();

                    if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)
                        || targetTransportItemHandler.checkIfImportWasAlreadyProcessedInAnotherTransport(
                            objectTransportContext, targetTransportItem, alreadyProcessedObjectsMap, newObjectId)) {
                        continue;
                    }

                    TrackedObject versionToUpload = objectTransportContext.getPrevTrackedObject() != null
                        ? objectTransportContext.getPrevTrackedObject()
                        : sourceTrackedObject;
                    rememberStateBeforeImport(targetTransportItem, newObjectId, objectType, startTransportProcessRequest);

                    if (TrackedObjectType.API_PROXY.equals(objectType)) {
                        byte[] apiProxyArchive = prepareApiProxyArchive(
                            versionToUpload, newIdAndName, transportProcess, targetTransportItem, batchMode
                        );
                        apiProxyObjectClient.uploadApiProxy(targetRequestContext, apiProxyArchive);
                    } else {
                        uploadKeyValueMap(versionToUpload, newObjectId, objectType, targetRequestContext, batchMode);
                    }
                    transportProcess.logProgress(String.format("%s %s is imported", objectType.getTitle(), newObjectId));

                    targetTransportItem.getDeserializedAdditionalData().setObjectDisplayedName(newIdAndName.getApiManagementObjectName());
                    targetTransportItemHandler.updateTransportItemAndResultItem(
                        targetTransportItem,
                        objectTransportContext,
                        new Date(),
                        newObjectId,
                        () -> new TransportedApiManagementObject(newObjectId, objectType),
                        false,
                        batchMode
                    );
                    alreadyProcessedObjectsMap.put(newObjectId, objectTransportContext);
                } catch (Exception ex) {
                    log.error("Transport of {} {} failed", objectType, sourceTrackedObject.getName(), ex);
                    new DefaultExceptionHandler().handleException(ex, objectTransportContext);
                    if (targetTransportItem != null && objectTransportContext.getErrorMessage() != null) {
                        targetTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
                        transportDao.updateTransportItem(targetTransportItem, batchMode);
                    }
                } finally {
                    if (objectTransportContext.getStatus() == null) {
                        objectTransportContext.setStatus(TransportProcessStatus.FAILED);
                    }
                    transportProcess.syncResult();
                }
            }
        }
    }

    /**
     * The object of that name on the target before the import, for the rollback.
     */
    private void rememberStateBeforeImport(TransportItem targetTransportItem,
                                           String newObjectId,
                                           TrackedObjectType objectType,
                                           StartTransportProcessRequest startTransportProcessRequest) {
        TrackedObject currentTargetTrackedObject = trackedObjectSearchService
            .getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                newObjectId,
                objectType,
                startTransportProcessRequest.getTargetAgent().getId(),
                startTransportProcessRequest.getTargetAgent().getOrganizationId()
            );
        targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(
            currentTargetTrackedObject != null ? currentTargetTrackedObject.getId() : null
        );
    }

    /**
     * The stored archive of the version to upload, renamed for the target (base path by the
     * landscape's url rules) and with the target endpoint properties of the target landscape item.
     */
    private byte[] prepareApiProxyArchive(TrackedObject versionToUpload,
                                          ApiManagementTransportUtils.ApiManagementObjectIdAndName newIdAndName,
                                          TransportProcess transportProcess,
                                          TransportItem targetTransportItem,
                                          boolean batchMode) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Landscape landscape = startTransportProcessRequest.getTransport().getLandscape();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();

        String apiProxyArchiveId = versionToUpload.getDeserializedAdditionalData().getApiProxyArchiveId();
        if (StringUtils.isBlank(apiProxyArchiveId)) {
            throw new ApplicationException(String.format("API proxy %s has no stored archive", versionToUpload.getName()));
        }
        byte[] storedArchive = blobStoreEntryDao.getByIdAndOrganizationId(apiProxyArchiveId, versionToUpload.getOrganizationId(), batchMode)
            .getDecompressedPayload();
        if (ArrayUtils.isEmpty(storedArchive)) {
            throw new ApplicationException(String.format("The stored archive of API proxy %s is empty", versionToUpload.getName()));
        }
        ApiProxyModel apiProxyModel = ApiProxyModel.create(versionToUpload.getName(), storedArchive);

        String newApiProxyTitle = newIdAndName.getApiManagementObjectName();
        if (!newIdAndName.getApiManagementObjectId().equals(versionToUpload.getName())
            || !StringUtils.equals(newApiProxyTitle, versionToUpload.getDeserializedAdditionalData().getApiProxyTitle())) {
            apiProxyModel = apiProxyModel.replaceNameAndBasePath(
                newIdAndName.getApiManagementObjectId(),
                newApiProxyTitle,
                basePath -> landscape.isBinary()
                    ? landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getTargetUrlPath(basePath, null)
                    : landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getTargetUrlPathUsingLandscapeItem(basePath, targetLandscapeItem)
            );
        }

        Map<String, String> targetEndPointProperties = getTargetEndPointProperties(transportProcess, targetTransportItem);
        Map<String, byte[]> targetEndPointFiles = apiProxyModel.getTargetEndPointFiles();
        if (!targetEndPointProperties.isEmpty() && targetEndPointFiles != null && !targetEndPointFiles.isEmpty()) {
            apiProxyModel.updateTargetEndPointFiles(
                ApiManagementTransportUtils.updateTargetEndPointProperties(targetEndPointFiles, targetEndPointProperties)
            );
        }
        return apiProxyModel.getBundledModel();
    }

    /**
     * The values of the target landscape item in the (stored or current) transport
     * configuration of the API proxy; none without a configuration.
     */
    private Map<String, String> getTargetEndPointProperties(TransportProcess transportProcess, TransportItem targetTransportItem) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Transport transport = startTransportProcessRequest.getTransport();
        TransportItem sourceTransportItem = transport.getTransportItems().stream()
            .filter(transportItem -> transportItem.getId().equals(targetTransportItem.getSourceTransportItemId()))
            .findFirst()
            .orElse(null);
        ObjectTransportContext objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());
        CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getMergedStoredOrCurrentTransportConfiguration(
            objectTransportContext.getSourceTrackedObject(),
            startTransportProcessRequest.getSourceLandscapeItem(),
            startTransportProcessRequest.getTargetLandscapeItem(),
            sourceTransportItem,
            TransportConfigurationDataType.API_PROXY_TRANSPORT_CONFIGURATION_DATA,
            true,
            transport.getOrganizationId()
        );
        Map<String, String> targetEndPointProperties = new LinkedHashMap<>();
        if (currentTransportConfiguration == null || currentTransportConfiguration.getTransportConfigurationData() == null) {
            return targetEndPointProperties;
        }
        ApiProxyTransportConfigurationData transportConfigurationData =
            currentTransportConfiguration.getTransportConfigurationData().as(ApiProxyTransportConfigurationData.class);
        String targetLandscapeItemId = startTransportProcessRequest.getTargetLandscapeItem().getId();
        for (TransportConfigurationParameterData parameter : transportConfigurationData.getTargetEndPointProperties()) {
            String value = parameter.getLandscapeItemIdToValue().get(targetLandscapeItemId);
            if (value != null) {
                targetEndPointProperties.put(parameter.getTransportConfigurationParameterMetadata().getParameterName(), value);
            }
        }
        return targetEndPointProperties;
    }

    /**
     * Creates the map on the target, or makes its records equal to those of the version to
     * upload: new and changed keys written, keys missing from it deleted.
     */
    private void uploadKeyValueMap(TrackedObject versionToUpload,
                                   String newObjectId,
                                   TrackedObjectType objectType,
                                   RequestContext targetRequestContext,
                                   boolean batchMode) {
        Map<String, String> keyToValueMap = readKeyValueMap(versionToUpload, batchMode);
        ApiManagementKeyValueMaps.write(keyMapEntriesClient, newObjectId, TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(objectType), keyToValueMap, targetRequestContext);
    }

    private Map<String, String> readKeyValueMap(TrackedObject keyValueMap, boolean batchMode) {
        if (StringUtils.isBlank(keyValueMap.getPayloadId())) {
            throw new ApplicationException(String.format("Key value map %s has no stored content", keyValueMap.getName()));
        }
        byte[] content = blobStoreEntryDao.getByIdAndOrganizationId(keyValueMap.getPayloadId(), keyValueMap.getOrganizationId(), batchMode)
            .getDecompressedPayload();
        if (ArrayUtils.isEmpty(content)) {
            return new LinkedHashMap<>();
        }
        return jsonObjectMapper.readValue(content, new TypeReference<LinkedHashMap<String, String>>() {
        });
    }
}
