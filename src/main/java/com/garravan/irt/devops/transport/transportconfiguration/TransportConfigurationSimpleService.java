package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.UpdateTransportConfigurationWithStaticValuesRequestV1;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import tools.jackson.databind.ObjectMapper;

/**
 * Reads and changes the stored transport configuration of an object in a landscape.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportConfigurationSimpleService {

    private final LandscapeDao landscapeDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TransportConfigurationDao transportConfigurationDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ObjectProvider<CommonTransportConfigurationService> transportConfigurationServices;
    private final ObjectMapper jsonObjectMapper;

    /**
     * The configuration stored with the source transport item when the transport was created, else
     * the current configuration of the object for the source and target landscape items.
     */
    public CurrentTransportConfiguration getStoredOrCurrentTransportConfiguration(TrackedObject sourceTrackedObject,
                                                                                  LandscapeItem sourceLandscapeItem,
                                                                                  LandscapeItem targetLandscapeItem,
                                                                                  TransportItem sourceTransportItem,
                                                                                  TransportConfigurationDataType transportConfigurationDataType) {
        return findStoredTransportConfiguration(sourceTransportItem, sourceTrackedObject.getOrganizationId())
            .orElseGet(() -> getCurrentTransportConfiguration(
                sourceTrackedObject, sourceLandscapeItem, targetLandscapeItem, transportConfigurationDataType, sourceTrackedObject.getOrganizationId()
            ));
    }

    /**
     * The current configuration in which, when asked to merge, the target values are those of the
     * stored configuration (the values the transport was created with) where it has them.
     */
    public CurrentTransportConfiguration getMergedStoredOrCurrentTransportConfiguration(TrackedObject sourceTrackedObject,
                                                                                        LandscapeItem sourceLandscapeItem,
                                                                                        LandscapeItem targetLandscapeItem,
                                                                                        TransportItem sourceTransportItem,
                                                                                        TransportConfigurationDataType transportConfigurationDataType,
                                                                                        boolean mergeWithStored,
                                                                                        String organizationId) {
        CurrentTransportConfiguration currentTransportConfiguration = getCurrentTransportConfiguration(
            sourceTrackedObject, sourceLandscapeItem, targetLandscapeItem, transportConfigurationDataType, organizationId
        );
        Optional<CurrentTransportConfiguration> storedTransportConfiguration = findStoredTransportConfiguration(sourceTransportItem, organizationId);
        if (!mergeWithStored || storedTransportConfiguration.isEmpty()) {
            return currentTransportConfiguration;
        }
        Map<String, TransportConfigurationParameterData> storedParameters = new HashMap<>();
        TransportConfigurationParameters.of(storedTransportConfiguration.get().getTransportConfigurationData())
            .stream()
            .filter(parameter -> parameter.getTransportConfigurationParameterMetadata() != null)
            .forEach(parameter -> storedParameters.put(parameter.getTransportConfigurationParameterMetadata().getParameterKey(), parameter));
        for (TransportConfigurationParameterData parameter : TransportConfigurationParameters.of(currentTransportConfiguration.getTransportConfigurationData())) {
            TransportConfigurationParameterData storedParameter = parameter.getTransportConfigurationParameterMetadata() != null
                ? storedParameters.get(parameter.getTransportConfigurationParameterMetadata().getParameterKey())
                : null;
            String storedValue = storedParameter != null ? storedParameter.getLandscapeItemIdToValue().get(targetLandscapeItem.getId()) : null;
            if (storedValue != null) {
                parameter.getLandscapeItemIdToValue().put(targetLandscapeItem.getId(), storedValue);
            }
        }
        return currentTransportConfiguration;
    }

    /**
     * The current configuration of the object in the landscape, with the values of secret
     * parameters of the target landscape items replaced by a placeholder, so they can be shown.
     */
    public CurrentTransportConfiguration getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(GetCurrentTransportConfigurationRequest request) {
        CommonTransportConfigurationService transportConfigurationService = getTransportConfigurationService(request.getTrackedObjectType());
        CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationService.getCurrentTransportConfiguration(
            request.getLandscape().getId(),
            request.getTrackedObjectId(),
            request.getLandscapeItemIdsProjection(),
            request.getOrganizationId(),
            request.isBatchMode()
        );
        String sourceLandscapeItemId = request.getLandscape().getSourceLandscapeItemId();
        for (TransportConfigurationParameterData parameter : TransportConfigurationParameters.of(currentTransportConfiguration.getTransportConfigurationData())) {
            if (!isSecretParameter(parameter)) {
                continue;
            }
            parameter.getLandscapeItemIdToValue().replaceAll((landscapeItemId, value) ->
                !landscapeItemId.equals(sourceLandscapeItemId) && StringUtils.isNotBlank(value) ? TransportConfiguration.PWD_STUB : value
            );
        }
        return currentTransportConfiguration;
    }

    private CurrentTransportConfiguration getCurrentTransportConfiguration(TrackedObject sourceTrackedObject,
                                                                           LandscapeItem sourceLandscapeItem,
                                                                           LandscapeItem targetLandscapeItem,
                                                                           TransportConfigurationDataType transportConfigurationDataType,
                                                                           String organizationId) {
        return getTransportConfigurationService(TransportConfigurationDataType.toTrackedObjectType(transportConfigurationDataType))
            .getCurrentTransportConfiguration(
                targetLandscapeItem.getLandscapeId(),
                sourceTrackedObject.getId(),
                Arrays.asList(sourceLandscapeItem.getId(), targetLandscapeItem.getId()),
                organizationId,
                false
            );
    }

    private Optional<CurrentTransportConfiguration> findStoredTransportConfiguration(TransportItem sourceTransportItem, String organizationId) {
        if (sourceTransportItem == null || StringUtils.isBlank(sourceTransportItem.getStoredTransportConfigurationId())) {
            return Optional.empty();
        }
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(sourceTransportItem.getStoredTransportConfigurationId(), false);
        if (blobStoreEntry == null || !Objects.equals(organizationId, blobStoreEntry.getOrganizationId())) {
            return Optional.empty();
        }
        try {
            return Optional.of(jsonObjectMapper.readValue(blobStoreEntry.getDecompressedPayload(), CurrentTransportConfiguration.class));
        } catch (Exception ex) {
            throw new ApplicationException("Cannot read the stored transport configuration " + blobStoreEntry.getId(), ex);
        }
    }

    private CommonTransportConfigurationService getTransportConfigurationService(TrackedObjectType trackedObjectType) {
        return transportConfigurationServices.orderedStream()
            .filter(service -> service.relatedObjectTypes().contains(trackedObjectType))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Transport configuration isn't supported for " + trackedObjectType));
    }

    private static boolean isSecretParameter(TransportConfigurationParameterData parameter) {
        if (parameter.getTransportConfigurationParameterMetadata() instanceof CpiIflowTransportConfigurationParameterMetadata cpiMetadata) {
            String dataType = cpiMetadata.getDataType();
            return dataType != null && (dataType.toLowerCase().contains("password") || dataType.toLowerCase().contains("secure"));
        }
        return false;
    }

    /**
     * Sets static values of parameters of the object's stored transport configuration for one
     * target landscape item (the first target when no label is given) and removes the values of
     * the parameters to reset. Throws when the landscape, object, configuration or a parameter
     * isn't found.
     */
    @Transactional
    public void updateTransportConfigurationWithStaticValues(UpdateTransportConfigurationWithStaticValuesRequestV1 request,
                                                             String organizationId,
                                                             String currentUserName) {
        boolean batchMode = false;
        Landscape landscape = findLandscapeByName(request.getLandscapeName(), organizationId, batchMode);
        LandscapeItem targetLandscapeItem = findTargetLandscapeItem(landscape, request.getTargetLandscapeItemLabel());
        TrackedObject trackedObject = findSourceTrackedObject(landscape, request.getObjectName(), request.getObjectType(), organizationId, batchMode);

        TransportConfiguration transportConfiguration = transportConfigurationDao
            .getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
                landscape.getId(), Collections.singletonList(trackedObject.getGroupId()), batchMode
            )
            .stream()
            .findFirst()
            .orElseThrow(() -> new ObjectNotFoundException(String.format(
                "Object %s has no transport configuration in landscape %s", request.getObjectName(), landscape.getName()
            )));
        TransportConfiguration.AdditionalData additionalData = transportConfiguration.getDeserializedAdditionalData();
        List<TransportConfigurationParameterData> parameters = TransportConfigurationParameters.of(
            additionalData != null ? additionalData.getTransportConfigurationData() : null
        );

        Map<String, String> parameterNameToStaticValue = request.getParameterNameToStaticValue() != null
            ? request.getParameterNameToStaticValue() : Collections.emptyMap();
        parameterNameToStaticValue.forEach((parameterName, value) ->
            findParameter(parameters, parameterName).getLandscapeItemIdToValue().put(targetLandscapeItem.getId(), value)
        );
        if (request.getParameterNamesToReset() != null) {
            request.getParameterNamesToReset().forEach(parameterName ->
                findParameter(parameters, parameterName).getLandscapeItemIdToValue().remove(targetLandscapeItem.getId())
            );
        }
        transportConfiguration.serializeAdditionalData();
        transportConfigurationDao.update(transportConfiguration, batchMode);
        log.info("Transport configuration of {} in landscape {} updated with static values by {}",
            request.getObjectName(), landscape.getName(), currentUserName);
    }

    private Landscape findLandscapeByName(String landscapeName, String organizationId, boolean batchMode) {
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setName(landscapeName);
        return landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode)
            .stream()
            .filter(landscape -> Objects.equals(landscapeName, landscape.getName()))
            .findFirst()
            .orElseThrow(() -> new ObjectNotFoundException(String.format("Couldn't find landscape %s", landscapeName)));
    }

    private static LandscapeItem findTargetLandscapeItem(Landscape landscape, String targetLandscapeItemLabel) {
        if (StringUtils.isBlank(targetLandscapeItemLabel)) {
            return landscape.getFirstTargetLandscapeItem();
        }
        return landscape.getTargetLandscapeItems()
            .stream()
            .filter(landscapeItem -> targetLandscapeItemLabel.equals(landscapeItem.getSystemDescription()))
            .findFirst()
            .orElseThrow(() -> new ObjectNotFoundException(String.format(
                "Landscape %s has no target landscape item %s", landscape.getName(), targetLandscapeItemLabel
            )));
    }

    private TrackedObject findSourceTrackedObject(Landscape landscape, String objectName, String objectType, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(landscape.getSourceAgentId());
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(objectName));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        if (StringUtils.isNotBlank(objectType)) {
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.valueOf(objectType)));
        }
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (trackedObjects.isEmpty()) {
            throw new ObjectNotFoundException(String.format("Couldn't find object %s in the source system of landscape %s", objectName, landscape.getName()));
        }
        if (trackedObjects.size() > 1) {
            throw new IllegalArgumentException(String.format("Several objects are named %s, give the object type", objectName));
        }
        return trackedObjects.get(0);
    }

    private static TransportConfigurationParameterData findParameter(List<TransportConfigurationParameterData> parameters, String parameterName) {
        return parameters.stream()
            .filter(parameter -> parameter.getTransportConfigurationParameterMetadata() != null
                && parameterName.equals(parameter.getTransportConfigurationParameterMetadata().getParameterName()))
            .findFirst()
            .orElseThrow(() -> new ObjectNotFoundException(String.format("Transport configuration has no parameter %s", parameterName)));
    }
}
