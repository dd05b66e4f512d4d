package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apihub;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.sapapihub.client.SapApiHubClient;
import com.garravan.irt.sapapihub.dto.ApiPackage;
import com.garravan.irt.sapapihub.dto.ApiSpecification;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Service;

/**
 * Builds the version pairs used to synchronize the API Hub objects of one type of an agent: the
 * API packages of its favourites, or the APIs of the type in them, read from the hub with their
 * content and paired with their last registered versions. An object is updated when its content
 * differs from that of its registered version.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiHubTrackedObjectTypeSynchronizationService {

    /**
     * The API types by the sub type of the hub's artifacts, the format their content is
     * downloaded in and the extension it is stored with.
     */
    private static final Map<TrackedObjectType, List<String>> API_TYPE_TO_SUB_TYPE_FORMAT_AND_EXTENSION = Map.of(
        TrackedObjectType.REST_API, List.of("REST", "JSON", "json"),
        TrackedObjectType.ODATA_API, List.of("ODATA", "EDMX", "edmx"),
        TrackedObjectType.ODATAV4_API, List.of("ODATAV4", "EDMX", "edmx"),
        TrackedObjectType.SOAP_API, List.of("SOAP", "WSDL", "wsdl")
    );

    private final SapApiHubClient sapApiHubClient;
    private final TrackedObjectDao trackedObjectDao;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * A filter that skips the type gives none; one with a package limits the objects to that
     * package (and to the API names it holds), so registered APIs of other packages are not
     * deleted.
     */
    public List<ObjectVersionsPair> prepareApiHubObjectsForSync(
        Agent agent,
        TrackedObjectType objectType,
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter
    ) {
        log.debug("#prepareApiHubObjectsForSync: agent={}, objectType={}", agent.getSystemId(), objectType);
        Set<String> packageNames = new HashSet<>();
        Set<String> objectNames = new HashSet<>();
        if (trackedObjectsSynchronizationFilter != null) {
            if (trackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(objectType)) {
                return new ArrayList<>();
            }
            packageNames.addAll(trackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.API_PACKAGE));
            objectNames.addAll(trackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<ApiPackage> apiPackages = sapApiHubClient.getFavoritesPackages(requestContext).stream()
            .filter(apiPackage -> packageNames.isEmpty() || packageNames.contains(apiPackage.getTechnicalName()))
            .toList();
        List<TrackedObject> trackedObjects = new ArrayList<>();
        for (ApiPackage apiPackage : apiPackages) {
            if (TrackedObjectType.API_PACKAGE.equals(objectType)) {
                TrackedObject trackedObject = createApiHubTrackedObject(agent, objectType, apiPackage.getTechnicalName(), apiPackage.getDisplayName(),
                    apiPackage.getVersion(), null);
                setPayload(trackedObject, sapApiHubClient.downloadApiPackage(requestContext, apiPackage.getTechnicalName()), "xml");
                trackedObjects.add(trackedObject);
                continue;
            }
            List<String> subTypeFormatAndExtension = API_TYPE_TO_SUB_TYPE_FORMAT_AND_EXTENSION.get(objectType);
            for (ApiSpecification api : sapApiHubClient.getHubApiSpecificationsByPackage(requestContext, apiPackage.getTechnicalName(), objectType)) {
                if (subTypeFormatAndExtension.getFirst().equalsIgnoreCase(api.getType())
                    && (objectNames.isEmpty() || objectNames.contains(api.getTechnicalName()))) {
                    TrackedObject trackedObject = createApiHubTrackedObject(agent, objectType, api.getTechnicalName(), api.getDisplayName(),
                        api.getVersion(), apiPackage.getTechnicalName());
                    setPayload(trackedObject, sapApiHubClient.downloadApiObject(requestContext, api.getTechnicalName(), subTypeFormatAndExtension.get(1)),
                        subTypeFormatAndExtension.get(2));
                    trackedObjects.add(trackedObject);
                }
            }
        }
        Map<String, TrackedObject> lastRegisteredVersionsMap = trackedObjectDao
            .searchByCriteria(
                TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
                    objectType, objectNames, agent.getId(), agent.getOrganizationId()
                ),
                true
            )
            .stream()
            .filter(trackedObject -> packageNames.isEmpty() || packageNames.contains(
                TrackedObjectType.API_PACKAGE.equals(objectType) ? trackedObject.getName() : trackedObject.getSwcName()
            ))
            .collect(Collectors.toMap(TrackedObject::getName, Function.identity()));
        List<ObjectVersionsPair> preparedPairs = new ArrayList<>();
        trackedObjects.forEach(trackedObject -> preparedPairs.add(
            ObjectVersionsPairFactory.buildObjectVersionsPairByFingerprint(lastRegisteredVersionsMap, trackedObject)
        ));
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(preparedPairs, lastRegisteredVersionsMap);
        return preparedPairs;
    }

    private static TrackedObject createApiHubTrackedObject(
        Agent agent, TrackedObjectType objectType, String name, String displayedName, String version, String packageName
    ) {
        // The hub gives no change dates: an object is stamped when it is read.
        TrackedObject trackedObject = TrackedObjectsFactory.createNewObject(agent, objectType, name, null, null, null, new Date());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setDisplayedName(displayedName);
        trackedObject.setVersion(version);
        trackedObject.setSwcName(packageName);
        return trackedObject;
    }

    /**
     * The content as payload, its SHA-256 as the object's fingerprint.
     */
    private static void setPayload(TrackedObject trackedObject, byte[] content, String extension) {
        TrackedObjectsFactory.setPayload(trackedObject, content, extension);
        trackedObject.getDeserializedAdditionalData().setFingerprint(DigestUtils.sha256Hex(content));
        trackedObject.serializeAdditionalData();
    }
}
