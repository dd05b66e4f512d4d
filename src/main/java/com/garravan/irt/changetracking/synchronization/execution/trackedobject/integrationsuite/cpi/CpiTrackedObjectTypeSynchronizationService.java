/*
 * Builds the change set for one synchronization run of tracked CPI objects. It reads what the
 * agent's tenant holds now (packages, artifacts, documents, resources, external configurations)
 * through the clients and loads the last registered versions from the DAO. Each current object is
 * paired with its stored predecessor as a created, updated or deleted ObjectVersionsPair. The
 * prepare methods share one pattern: build a name- or external-ID-keyed map of stored versions,
 * let buildObjectVersionsPair remove each matched key, then turn what is left into deletions
 * through processDeletedObjects, so pairing must finish before deletions are computed.
 * getAllArtifactsFromPackages fills the package-to-artifacts map that prepareCpiObjectsForSync
 * reads for non-package types, and per-parent resource and configuration failures are collected
 * into a caller-supplied list.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.commons.ZipUtils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.cpi_api_package.discovery_content.DiscoveryPackagesResponse;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResource;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiIntegrationDocument;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.CpiPackagesFilterService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.retriever.CustomTagsRetriever;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.retriever.DiscoveryContentRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * The fields hold only injected collaborators; every piece of mutable state a run needs (the
 * artifact map, the failure list, the reference set) is passed in by the caller and changed in
 * place.
 */
@Slf4j
@Service
public class CpiTrackedObjectTypeSynchronizationService {

    /**
     * These three clients are the only sources of the tenant's current state: the package list,
     * documents per package and artifacts per package.
     */
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiIntegrationDocumentClient cpiIntegrationDocumentClient;
    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;

    /**
     * trackedObjectDao supplies the last registered versions that current objects are paired
     * against; blobStoreEntryDao is read only to load an old resource payload for byte comparison.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Decides package exclusion, and is consulted both for stored objects in
     * prepareCpiObjectsForSync and for packages in processPackages and filterPackages.
     */
    private final CpiPackagesFilterService cpiPackagesFilterService;
    private final RequestContextCreationService requestContextCreationService;
    private final DiscoveryContentRetriever discoveryContentRetriever;
    /**
     * Used only when an iFlow's external configuration entries are turned into a tracked object.
     */
    private final ObjectMapper jsonMapper;
    /**
     * Queried per package, and only for packages whose pair comes out created or updated.
     */
    private final CustomTagsRetriever customTagsRetriever;

    public CpiTrackedObjectTypeSynchronizationService(
        IntegrationPackageClient integrationPackageClient,
        CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
        CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        CpiPackagesFilterService cpiPackagesFilterService,
        DiscoveryContentRetriever discoveryContentRetriever,
        RequestContextCreationService requestContextCreationService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper,
        CustomTagsRetriever customTagsRetriever
    ) {
        this.integrationPackageClient = integrationPackageClient;
        this.cpiIntegrationDocumentClient = cpiIntegrationDocumentClient;
        this.cpiRuntimeArtifactClient = cpiRuntimeArtifactClient;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.cpiPackagesFilterService = cpiPackagesFilterService;
        this.requestContextCreationService = requestContextCreationService;
        this.discoveryContentRetriever = discoveryContentRetriever;
        this.jsonMapper = jsonMapper;
        this.customTagsRetriever = customTagsRetriever;
    }

    /**
     * Camel bean method: the map and the agent arrive as exchange headers and the package pairs as
     * the body. It returns nothing; its result is the artifact lists written into the header map,
     * which later feeds prepareCpiObjectsForSync.
     */
    public void getAllArtifactsFromPackages(
        @Header("packageNameToCpiArtifacts") Map<String, List<CpiArtifact>> packageNameToCpiArtifacts,
        @Header("agent") Agent agent,
        @Body List<ObjectVersionsPair> packageObjectVersionsPairs) {
        log.debug(
            "#getAllArtifactsFromPackages(Map<String, List<CpiArtifact>> packageNameToCpiArtifacts, Agent agent, List<ObjectVersionsPair> packageObjectVersionsPairs): {}, {}, size - {}",
            packageNameToCpiArtifacts,
            agent,
            CollectionUtils.size(packageObjectVersionsPairs));
        // One request context is built up front and shared by every parallel client call below.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // A ConcurrentHashMap is needed because the parallel stream's worker threads put into it
        // at the same time; it also rejects null keys and values, so a package with a null name or
        // a null artifact list from the client makes put throw a NullPointerException.
        Map<String, List<CpiArtifact>> packageNameToCpiArtifactsForAggregation = new ConcurrentHashMap<>();

        // Only new versions are looked at, so a pair whose new version is null (a package gone
        // from the tenant) gets no artifact entry. If two pairs share a package name, one result
        // survives and which one is unspecified under parallel execution.
        packageObjectVersionsPairs.parallelStream() //fixme parallel stream usage in the project (Warning)!!!
            .map(ObjectVersionsPair::getNewVersionObject)
            .filter(Objects::nonNull)
            .forEach(newPackageVersion -> packageNameToCpiArtifactsForAggregation.put(
                newPackageVersion.getName(),
                cpiRuntimeArtifactClient.getArtifactsByPackage(
                    requestContext,
                    newPackageVersion.getName(),
                    newPackageVersion.getDisplayedName(),
                    newPackageVersion.getExternalId()
                )
            ));

        // The caller's map is written once, on the calling thread, after all lookups finish; keys
        // already present are overwritten by the fresh lists.
        packageNameToCpiArtifacts.putAll(packageNameToCpiArtifactsForAggregation);
    }

    /**
     * Returns, for one object type, every created, updated, not-updated or deleted pair for the
     * agent. The filter narrows scope by package names, object names and packages to synchronize
     * entirely; a null filter means everything is in scope. Packages come from the tenant
     * directly, other types from packageNameToCpiArtifacts or the document client.
     */
    public List<ObjectVersionsPair> prepareCpiObjectsForSync(
        Agent agent,
        TrackedObjectType objectType,
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts
    ) {
        // Per-package counts serve only the debug log; CollectionUtils.size turns a null artifact
        // list into zero, so toMap never meets a null value.
        Map<String, Integer> packageNameToCpiArtifactsCount = packageNameToCpiArtifacts.entrySet()
            .stream()
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                entry -> CollectionUtils.size(entry.getValue())
            ));

        int totalCountOfCpiArtifacts = packageNameToCpiArtifactsCount.values()
            .stream()
            .mapToInt(Integer::intValue)
            .sum();

        log.debug(
            "#prepareCpiObjectsForSync: agent={}, objectType={}, cpiTrackedObjectsSynchronizationFilter={}, packageNameToCpiArtifacts (count)={}, total count of CPI artifacts = {}",
            agent.getSystemId(),
            objectType,
            cpiTrackedObjectsSynchronizationFilter,
            packageNameToCpiArtifactsCount,
            totalCountOfCpiArtifacts
        );
        final boolean batchMode = true;

        // The two name lists and the package set mean "no restriction" when empty;
        // packageNamesToSynchronizeEntirely lists packages whose objects all stay in scope
        // regardless of the name lists.
        Set<String> packageTechnicalNamesToSynchronize = new HashSet<>();
        List<String> technicalNamesToSynchronize = new ArrayList<>();
        List<String> documentsTechnicalNamesToSynchronize = new ArrayList<>();
        Set<String> packageNamesToSynchronizeEntirely = new HashSet<>();

        // With a null filter all four collections stay empty, which the checks below read as a
        // full synchronization.
        if (cpiTrackedObjectsSynchronizationFilter != null) {
            if (cpiTrackedObjectsSynchronizationFilter.getPackageNamesToSynchronizeEntirely() != null) {
                packageNamesToSynchronizeEntirely.addAll(cpiTrackedObjectsSynchronizationFilter.getPackageNamesToSynchronizeEntirely());
            }

            // && binds tighter than ||, so the run stops when packages are skipped, or when this
            // type is skipped and no package is to be synchronized entirely. Example: CPI_IFLOW
            // skipped but entire packages {P1} given, so the method continues and P1's iFlows are
            // still prepared.
            if (cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(TrackedObjectType.PACKAGE)
                || cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(objectType) && packageNamesToSynchronizeEntirely.isEmpty()) {
                log.debug(
                    "preparing of CPI objects will be skipped for type {}: cpiTrackedObjectsSynchronizationFilter: {}", objectType,
                    cpiTrackedObjectsSynchronizationFilter
                );
                return new ArrayList<>();
            }

            // Package names restrict both which packages are processed and which stored objects
            // may later be reported as deleted.
            packageTechnicalNamesToSynchronize.addAll(
                cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.PACKAGE)
            );

            // Document names go to their own list so artifact and document scoping check different
            // lists; for a given type the other list stays empty, and an empty list lets the
            // matching clause in the filter below pass.
            if (objectType.equals(TrackedObjectType.URL_DOCUMENT) || objectType.equals(TrackedObjectType.FILE_DOCUMENT)) {
                documentsTechnicalNamesToSynchronize.addAll(
                    cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType)
                );
            } else {
                technicalNamesToSynchronize.addAll(
                    cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType)
                );
            }
        }

        // Fetches the latest stored version of every object of this type for the agent, the
        // baseline the tenant state is compared against.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(Collections.singletonList(objectType))
            .isLastObjects(true)
            .build();

        List<TrackedObject> allLastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);

        // This filtered list becomes the deletion-candidate set, so a stored object outside the
        // current scope can never be reported as deleted by this run.
        List<TrackedObject> lastRegisteredVersions = allLastRegisteredVersions.stream()
            .filter(trackedObject -> {
                boolean belongsToEntirelySynchronizedPackage = packageNamesToSynchronizeEntirely.contains(trackedObject.getSwcName());

                // An object survives if it matches all three name filters and its package is not
                // excluded; an empty filter list lets everything through, and an entirely
                // synchronized package bypasses the object and document name lists but not the
                // package list. When some packages are synchronized entirely and both name lists
                // are empty, objects of other packages are out of scope, as in
                // isObjectInSynchronizationScope.
                return (belongsToEntirelySynchronizedPackage
                    || CollectionUtils.isEmpty(technicalNamesToSynchronize)
                    || technicalNamesToSynchronize.contains(trackedObject.getName())
                )
                    && (
                    CollectionUtils.isEmpty(packageTechnicalNamesToSynchronize)
                        || packageTechnicalNamesToSynchronize.contains(trackedObject.getSwcName()))
                    && (belongsToEntirelySynchronizedPackage
                    || CollectionUtils.isEmpty(documentsTechnicalNamesToSynchronize)
                    || documentsTechnicalNamesToSynchronize.contains(trackedObject.getName())
                )
                    && (belongsToEntirelySynchronizedPackage
                    || packageNamesToSynchronizeEntirely.isEmpty()
                    || TrackedObjectType.PACKAGE.equals(objectType)
                    || CollectionUtils.isNotEmpty(technicalNamesToSynchronize)
                    || CollectionUtils.isNotEmpty(documentsTechnicalNamesToSynchronize)
                )
                    && !cpiPackagesFilterService.checkIfPackageShouldBeSkipped(trackedObject.getSwcName());
            })
            .collect(Collectors.toList());

        // The unfiltered map keyed by name is used only to look up predecessors, so an object out
        // of deletion scope still pairs with its stored version.
        Map<String, TrackedObject> allLastRegisteredVersionsMap = Utils.buildIdToObjectMap(allLastRegisteredVersions, TrackedObject::getName);

        // Names already handled by an earlier step of the run are read per object type; a missing
        // map or type yields an empty set.
        Set<String> alreadySynchronizedObjectNames = cpiTrackedObjectsSynchronizationFilter != null
            && cpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap() != null
            ? cpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap().getOrDefault(objectType, new HashSet<>())
            : new HashSet<>();

        // Already-synchronized names are dropped from the candidates only, so they are neither
        // deleted again nor lose their predecessor lookup. Collectors.toMap throws
        // IllegalStateException if two candidates share a name.
        Map<String, TrackedObject> lastRegisteredVersionsMap = lastRegisteredVersions.stream()
            .filter(trackedObject -> !alreadySynchronizedObjectNames.contains(trackedObject.getName()))
            .collect(Collectors.toMap(TrackedObject::getName, Function.identity()));

        log.debug(
            "Agent {}, object type {}: count of existing objects {}",
            agent.getSystemId(), objectType, allLastRegisteredVersionsMap.size()
        );

        // Packages are read straight from the tenant; every other type is found inside stored
        // packages using the artifact map or document client.
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        if (TrackedObjectType.PACKAGE.equals(objectType)) {
            cttPreparedTrackedObjects.addAll(
                processPackages(
                    agent,
                    packageTechnicalNamesToSynchronize,
                    lastRegisteredVersionsMap,
                    allLastRegisteredVersionsMap,
                    true
                )
            );
        } else {
            cttPreparedTrackedObjects.addAll(
                processObjectsFromPackages(
                    agent,
                    objectType,
                    packageTechnicalNamesToSynchronize,
                    documentsTechnicalNamesToSynchronize,
                    technicalNamesToSynchronize,
                    packageNamesToSynchronizeEntirely,
                    lastRegisteredVersionsMap,
                    allLastRegisteredVersionsMap,
                    packageNameToCpiArtifacts,
                    true
                )
            );
        }

        // Must run after the branch above: buildObjectVersionsPair removed every matched name from
        // lastRegisteredVersionsMap, so what remains exists only in the store. Example: stored A,
        // B, C and tenant A, B leave C, which becomes a deletion.
        cttPreparedTrackedObjects.addAll(
            processDeletedObjects(
                lastRegisteredVersionsMap
            )
        );

        // MutableInt lets the lambda below increment counters declared outside it; the tallies
        // feed only the log line.
        MutableInt countOfNew = new MutableInt();
        MutableInt countOfUpdated = new MutableInt();
        MutableInt countOfDeleted = new MutableInt();
        MutableInt countOfNotUpdated = new MutableInt();

        cttPreparedTrackedObjects.forEach(pair -> {
            switch (pair.getType()) {
                case OBJECT_IS_CREATED:
                    countOfNew.increment();
                    break;
                case OBJECT_IS_UPDATED:
                    countOfUpdated.increment();
                    break;
                case OBJECT_IS_DELETED:
                    countOfDeleted.increment();
                    break;
                case OBJECT_IS_NOT_UPDATED:
                    countOfNotUpdated.increment();
                    break;
                // A pair whose type is none of the four listed values is counted nowhere.
                default:
                    break;
            }
        });

        log.debug(
            "Agent {}, object type {}, count of prepared object pairs {}:\nnew: {}\nupdated: {}\ndeleted: {}\nnot updated: {}",
            agent.getSystemId(), objectType, cttPreparedTrackedObjects.size(), countOfNew, countOfUpdated, countOfDeleted, countOfNotUpdated
        );

        return cttPreparedTrackedObjects;
    }

    /**
     * Prepares the resource objects (scripts, mappings, schemas, archives, function libraries) of
     * one parent pair. artifactReferences is a caller-owned set that collects the parent's
     * references; failures per resource go into failedSynchronizationResults. When the parent is
     * not deleted, its pair must carry ArtifactResources with a non-null resource list.
     */
    public List<ObjectVersionsPair> prepareCpiResourcesObjectsForSync(
        Agent agent,
        ObjectVersionsPair parentObjectVersionsPair,
        CpiObjectModel objectModel,
        List<CttObjectSynchronizationResult> failedSynchronizationResults,
        Set<ArtifactReference> artifactReferences
    ) {
        final boolean batchMode = true;
        // A copy is taken so removing CPI_IFLOW_CONFIGURATION leaves the list from
        // getCpiLocalResourceTypes untouched; iFlow configurations are handled by
        // prepareCpiExternalConfigurationObjectsForSync instead.
        List<TrackedObjectType> cpiResourceObjectTypes = new ArrayList<>(TrackedObjectType.getCpiLocalResourceTypes());
        cpiResourceObjectTypes.remove(TrackedObjectType.CPI_IFLOW_CONFIGURATION);

        // Created or updated parents use the new version; not-updated and deleted parents use the
        // stored old version, whose name and package identify the existing resources.
        TrackedObject parentTrackedObject = !ObjectVersionsPair.Type.OBJECT_IS_CREATED.equals(parentObjectVersionsPair.getType())
            && !ObjectVersionsPair.Type.OBJECT_IS_UPDATED.equals(parentObjectVersionsPair.getType())
            ? parentObjectVersionsPair.getOldVersionObject()
            : parentObjectVersionsPair.getNewVersionObject();

        // The name pattern limits the search to objects named after the parent, then the parent
        // object type filter keeps only resources belonging to that kind of parent. Example:
        // parent "OrderFlow" of type CPI_IFLOW matches stored names beginning "OrderFlow|" whose
        // additional data names CPI_IFLOW as parent type.
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCaseSensitiveFilters(
                createTrackedObjectSearchCriteriaForResources(parentTrackedObject, cpiResourceObjectTypes, agent),
                true
            ).stream()
            .filter(trackedObject -> parentTrackedObject.getObjectType().equals(trackedObject.getDeserializedAdditionalData().getParentObjectType()))
            .toList();

        // Resources are keyed by external ID rather than name; this map is both the lookup and the
        // deletion-candidate set.
        Map<String, TrackedObject> lastRegisteredVersionsMap = Utils.buildIdToObjectMap(lastRegisteredVersions, TrackedObject::getExternalId);

        List<ObjectVersionsPair> preparedResources = new ArrayList<>();

        // For a deleted parent nothing is built, so every stored, not yet deleted resource falls
        // through to the deletions at the end.
        if (!ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(parentObjectVersionsPair.getType())) {
            ArtifactResources artifactResources = parentObjectVersionsPair.getArtifactResources();
            if (artifactResources.getReferenceList() != null) {
                artifactReferences.addAll(artifactResources.getReferenceList());
            }

            List<ArtifactResource> resources = artifactResources.getResourceList();

            // Each resource maps to its archive path. Example: category "SCRIPT", location
            // "script", name "calc", extension "groovy" gives
            // "src/main/resources/script/calc.groovy"; a FUNC_LIB category uses the resource type
            // as the folder instead of "resources". Two resources with the same path make toMap
            // throw, outside the per-resource try.
            Map<String, ArtifactResource> filenameToResource = resources.stream()
                .collect(
                    Collectors.toMap(
                        resource -> {
                            StringBuilder resourcePathBuilder = new StringBuilder("src/main");
                            resourcePathBuilder.append("/")
                                .append(
                                    resource.getResourceCategory().contains("FUNC_LIB")
                                        ? resource.getResourceType()
                                        : "resources"
                                );
                            if (StringUtils.isNotEmpty(resource.getResourceLocation())) {
                                resourcePathBuilder.append("/").append(resource.getResourceLocation());
                            }
                            resourcePathBuilder.append("/").append(resource.getResourceName());
                            resourcePathBuilder.append(".").append(resource.getResourceExtension());
                            return resourcePathBuilder.toString();
                        },
                        Function.identity()
                    )
                );

            // All payloads are fetched from the object model in one call keyed by these paths.
            Map<String, byte[]> filenameToPayload = objectModel.getResources(filenameToResource.keySet());

            for (Map.Entry<String, ArtifactResource> entry : filenameToResource.entrySet()) {
                String filename = entry.getKey();
                ArtifactResource resource = entry.getValue();

                // Built outside the try, so a failure here ends the whole method; its external ID
                // is then used to find the stored predecessor.
                TrackedObject resourceTrackedObject = CpiTrackedObjectsFactory.createResourceTrackedObject(
                    agent,
                    parentTrackedObject.getSwcName(),
                    parentTrackedObject,
                    resource,
                    null,
                    parentTrackedObject.getObjectType());

                TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.get(resourceTrackedObject.getExternalId());
                try {
                    // The type derived from the resource category replaces the parent type handed
                    // to the factory.
                    TrackedObjectType trackedObjectType = determineTrackedObjectType(resource.getResourceCategory());
                    resourceTrackedObject.setObjectType(trackedObjectType);
                    // Function libraries record the parent's external ID, and the additional data
                    // is serialized again so the change reaches its serialized form.
                    if (TrackedObjectType.CPI_FUNC_LIB.equals(trackedObjectType)) {
                        resourceTrackedObject.getDeserializedAdditionalData().setCpiFunctionLibrariesOid(parentTrackedObject.getExternalId());
                        resourceTrackedObject.serializeAdditionalData();
                    }

                    byte[] payload = filenameToPayload.get(filename);
                    // A path with no payload in the model becomes a per-resource failure rather
                    // than an empty payload.
                    if (payload == null) {
                        throw new ApplicationException(String.format("Cannot find payload for %s", filename));
                    }

                    BlobStoreEntry payloadEntry = CpiTrackedObjectsFactory.createBlobStoreEntryForResource(resource, payload,
                        agent.getOrganizationId());
                    resourceTrackedObject.setPayloadId(payloadEntry.getId());
                    resourceTrackedObject.setPayloadEntry(payloadEntry);

                    // The single-map overload removes the matched external ID, so this resource is
                    // not reported as deleted below.
                    ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, resourceTrackedObject,
                        TrackedObject::getExternalId, null, true);

                    preparedResources.add(objectVersionsPair);
                } catch (Exception ex) {
                    // Dropping the stored version on failure keeps it out of the deletions at the
                    // end, so a resource that fails to prepare keeps its last registered state.
                    if (lastRegisteredVersion != null) {
                        lastRegisteredVersionsMap.remove(lastRegisteredVersion.getExternalId());
                    }
                    log.debug(
                        "Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}, file mane {}. Cause: {}",
                        resourceTrackedObject,
                        lastRegisteredVersion,
                        RegistryType.CLOUD_INTEGRATION.getTitle(),
                        agent,
                        filename,
                        ex
                    );
                    // The "new" flag is true when no stored version existed; the group ID comes
                    // from the stored version when there is one, otherwise from the freshly built
                    // object.
                    failedSynchronizationResults.add(
                        new CttObjectSynchronizationResult(
                            resourceTrackedObject.getId(),
                            null,
                            resourceTrackedObject.getName(),
                            resourceTrackedObject.getObjectType(),
                            lastRegisteredVersion != null ? lastRegisteredVersion.getGroupId() : resourceTrackedObject.getGroupId(),
                            lastRegisteredVersion == null,
                            false,
                            true,
                            ExceptionUtils.getRootCauseMessage(ex)
                        ));
                }
            }
        }

        // Stored resources not matched by any current resource (or all of them for a deleted
        // parent) become deletions.
        preparedResources.addAll(processDeletedObjects(lastRegisteredVersionsMap));

        return preparedResources;

    }

    /**
     * Prepares the single configuration object of one iFlow from its external configuration
     * entries, reporting any failure into failedSynchronizationResults instead of throwing.
     */
    public List<ObjectVersionsPair> prepareCpiExternalConfigurationObjectsForSync(
        Agent agent,
        ObjectVersionsPair iFlowObjectVersionsPair,
        List<CttObjectSynchronizationResult> failedSynchronizationResults,
        List<CpiExternalConfiguration> cpiExternalConfigurationList) {
        final boolean batchMode = true;
        List<ObjectVersionsPair> externalConfigurationObjectVersionsPairs = new ArrayList<>();
        TrackedObject resourceTrackedObject = null;
        TrackedObject lastRegisteredVersion = null;

        // A deleted iFlow has only an old version, so its name comes from there.
        String iflowName = !ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(iFlowObjectVersionsPair.getType())
            ? iFlowObjectVersionsPair.getNewVersionObject().getName()
            : iFlowObjectVersionsPair.getOldVersionObject().getName();
        try {
            // The external ID is a hash of the iFlow name and the type's string form, so the
            // search below targets this one derived ID.
            List<String> externalConfigurationExternalIds = Collections.singletonList(HashBuilder.init()
                .append(iflowName)
                .append(TrackedObjectType.CPI_IFLOW_CONFIGURATION.toString())
                .build());

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setExternalIds(externalConfigurationExternalIds);
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW_CONFIGURATION));
            trackedObjectSearchCriteria.setIsLastObjects(true);

            List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
            Map<String, TrackedObject> lastRegisteredVersionsMap = Utils.buildIdToObjectMap(lastRegisteredVersions, TrackedObject::getExternalId);
            // A new version is built only for a live iFlow with at least one configuration entry;
            // a null or empty list leaves any stored configuration to the deletions below.
            if (!ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(iFlowObjectVersionsPair.getType())
                && CollectionUtils.isNotEmpty(cpiExternalConfigurationList)) {
                resourceTrackedObject = CpiTrackedObjectsFactory.createExternalConfigurationTrackedObject(
                    agent,
                    iFlowObjectVersionsPair.getNewVersionObject(),
                    cpiExternalConfigurationList,
                    jsonMapper);
                ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(
                    lastRegisteredVersionsMap,
                    resourceTrackedObject,
                    TrackedObject::getExternalId,
                    null,
                    true
                );
                // Captured for the failure report; an exception thrown before this point is
                // reported as concerning a new object.
                lastRegisteredVersion = objectVersionsPair.getOldVersionObject();
                externalConfigurationObjectVersionsPairs.add(objectVersionsPair);
            }

            // Example: iFlow deleted and a stored configuration exists, so it comes back as one
            // OBJECT_IS_DELETED pair; a matched configuration was already removed from the map.
            externalConfigurationObjectVersionsPairs.addAll(processDeletedObjects(lastRegisteredVersionsMap));

        } catch (Exception ex) {
            // The catch covers the DAO search, the factory and the payload comparison inside
            // buildObjectVersionsPair.
            log.error("Couldn't synchronize the CPI IFlow Configuration object for iFlow {}. Cause: {}",
                iflowName,
                ex);
            // The ID is null when the factory itself failed; the group ID falls back from the
            // stored version to the new object to null.
            failedSynchronizationResults.add(
                new CttObjectSynchronizationResult(
                    resourceTrackedObject != null ? resourceTrackedObject.getId() : null,
                    null,
                    TrackedObject.buildNameForIFlowConfiguration(iflowName),
                    TrackedObjectType.CPI_IFLOW_CONFIGURATION,
                    lastRegisteredVersion != null ? lastRegisteredVersion.getGroupId() :
                        resourceTrackedObject != null ? resourceTrackedObject.getGroupId() :
                            null,
                    lastRegisteredVersion == null,
                    false,
                    true,
                    ExceptionUtils.getRootCauseMessage(ex)
                ));
        }
        return externalConfigurationObjectVersionsPairs;
    }

    /**
     * Pairs every tenant package with its stored version by name. Packages outside the name list
     * or matching the exclusion prefixes produce no pair, so their stored versions stay out of the
     * matching and must already be out of the deletion candidates.
     */
    private List<ObjectVersionsPair> processPackages(
        Agent agent,
        Set<String> packageTechnicalNamesToSynchronize,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        boolean batchMode
    ) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(
            requestContextCreationService.createRequestContext(agent),
            null
        );

        // Discovery package names are collected into a set handed to the factory; a null response
        // yields an empty set and null technical names are dropped.
        DiscoveryPackagesResponse allDiscoveryIntegrationPackages = discoveryContentRetriever.getAllDiscoveryIntegrationPackages(requestContextCreationService.createRequestContext(agent));
        Set<String> discoveryContentPackageNames = Optional.ofNullable(allDiscoveryIntegrationPackages)
            .map(DiscoveryPackagesResponse::discoveryPackages)
            .orElseGet(List::of)
            .stream()
            .map(IntegrationPackage::getTechnicalName)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet())
        ;

        for (IntegrationPackage integrationPackage : integrationPackages) {
            // An empty name set means every package passes this check.
            if (CollectionUtils.isNotEmpty(packageTechnicalNamesToSynchronize)
                && !packageTechnicalNamesToSynchronize.contains(integrationPackage.getTechnicalName())) {
                log.debug("Package {} will not be synchronized because its name not in the list: {}", integrationPackage.getTechnicalName(),
                    packageTechnicalNamesToSynchronize);
                continue;
            }

            if (cpiPackagesFilterService.checkIfPackageShouldBeSkipped(integrationPackage.getTechnicalName())) {
                log.debug(
                    "Package {} will not be synchronized because its name satisfies to irt.config.exclude-package-prefixes list: {}",
                    integrationPackage.getTechnicalName(), cpiPackagesFilterService.getExcludePackagePrefixes());
                continue;
            }

            TrackedObject packageObject = CpiTrackedObjectsFactory.createTrackedObjectForPackage(
                agent,
                integrationPackage,
                discoveryContentPackageNames);

            // The unfiltered map supplies the predecessor and the filtered map loses the matched
            // name, which keeps it from being reported deleted.
            ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(allLastRegisteredVersionsMap, lastRegisteredVersionsMap,
                packageObject, TrackedObject::getName, null, batchMode);
            // Custom tags are retrieved only for created or updated packages; unchanged packages
            // cause no tag lookup.
            if (objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_CREATED) ||
                objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_UPDATED)) {
                packageObject.getDeserializedAdditionalData().setCustomTags(customTagsRetriever.getCustomTags(integrationPackage.getTechnicalName(), agent));
            }
            cttPreparedTrackedObjects.add(objectVersionsPair);

        }

        return cttPreparedTrackedObjects;
    }

    /**
     * Prepares artifacts or documents by walking packages already registered in the store rather
     * than the tenant's package list, so packages must have been synchronized earlier for their
     * contents to be found here.
     */
    private List<ObjectVersionsPair> processObjectsFromPackages(
        Agent agent,
        TrackedObjectType objectType,
        Set<String> packageTechnicalNamesToSynchronize,
        List<String> documentsTechnicalNamesToSynchronize,
        List<String> technicalNamesToSynchronize,
        Set<String> packageNamesToSynchronizeEntirely,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts,
        boolean batchMode
    ) {

        // Only stored packages with an alive actual version are used.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(Collections.singletonList(TrackedObjectType.PACKAGE))
            .useAliveActualVersion()
            .build();

        List<TrackedObject> foundIntegrationPackages = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // Applies the same name-list and exclusion checks as processPackages, on stored package
        // names.
        List<TrackedObject> filteredIntegrationPackages = filterPackages(foundIntegrationPackages, packageTechnicalNamesToSynchronize);

        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        // Artifact types read the prefetched artifact map; document types call the document
        // client. Any other type, PACKAGE included, throws IllegalArgumentException, since the
        // caller routes packages to processPackages.
        switch (objectType) {
            case CPI_IFLOW:
            case VALUE_MAPPING:
            case SCRIPT_COLLECTION:
            case CPI_MESSAGE_MAPPING:
            case CPI_FUNCTION_LIBRARIES:
            case CPI_IMPORTED_ARCHIVES:
                cttPreparedTrackedObjects.addAll(
                    prepareArtifactsForSync(agent,
                        filteredIntegrationPackages,
                        objectType,
                        lastRegisteredVersionsMap,
                        allLastRegisteredVersionsMap,
                        packageNameToCpiArtifacts,
                        technicalNamesToSynchronize,
                        packageNamesToSynchronizeEntirely,
                        batchMode
                    )
                );
                break;
            case FILE_DOCUMENT:
            case URL_DOCUMENT:
                cttPreparedTrackedObjects.addAll(prepareDocumentsForSync(
                        agent,
                        filteredIntegrationPackages,
                        objectType,
                        lastRegisteredVersionsMap,
                        allLastRegisteredVersionsMap,
                        documentsTechnicalNamesToSynchronize,
                        packageNamesToSynchronizeEntirely,
                        batchMode
                    )
                );
                break;
            default:
                throw new IllegalArgumentException("Unexpected object type " + objectType);
        }

        return cttPreparedTrackedObjects;
    }

    /**
     * Keeps a stored package only when the name set is empty or contains its name, and its name
     * matches no excluded prefix.
     */
    private List<TrackedObject> filterPackages(
        List<TrackedObject> integrationPackages,
        Set<String> packageTechnicalNamesToSynchronize
    ) {
        List<TrackedObject> packageTrackedObjectsToProcess = new ArrayList<>();

        for (TrackedObject packageTrackedObject : integrationPackages) {
            if (CollectionUtils.isNotEmpty(packageTechnicalNamesToSynchronize)
                && !packageTechnicalNamesToSynchronize.contains(packageTrackedObject.getName())) {
                log.debug(
                    "Package {} will not be synchronized because its name not in the list: {}",
                    packageTrackedObject.getName(),
                    packageTechnicalNamesToSynchronize
                );
                continue;
            }

            if (cpiPackagesFilterService.checkIfPackageShouldBeSkipped(packageTrackedObject.getName())) {
                log.debug(
                    "Package {} will not be synchronized because its name satisfies to irt.config.exclude-package-prefixes list: {}",
                    packageTrackedObject.getName(), cpiPackagesFilterService.getExcludePackagePrefixes()
                );
                continue;
            }

            packageTrackedObjectsToProcess.add(packageTrackedObject);
        }

        return packageTrackedObjectsToProcess;
    }

    /**
     * Turns each leftover stored object into a deletion pair, skipping those already marked
     * deleted so nothing is deleted twice; the package external ID is taken from the stored
     * object's additional data.
     */
    private List<ObjectVersionsPair> processDeletedObjects(
        Map<String, TrackedObject> lastRegisteredVersionsMap
    ) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
            if (!trackedObject.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(trackedObject);
                objectVersionsPair.setExternalPackageId(trackedObject.getDeserializedAdditionalData().getPackageExternalId());
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        }

        return cttPreparedTrackedObjects;
    }

    /**
     * Every package passed here must have an entry in the map, because get returns null for a
     * missing one and stream() then throws a NullPointerException. The enum name is compared with
     * the artifact's string type, e.g. CPI_IFLOW with "CPI_IFLOW".
     */
    private List<CpiArtifact> getArtifactsByPackageAndType(
        String packageTechnicalName,
        TrackedObjectType objectType,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts
    ) {
        List<CpiArtifact> cpiArtifacts = packageNameToCpiArtifacts.get(packageTechnicalName);

        return cpiArtifacts
            .stream()
            .filter(cpiArtifact -> objectType.name().equals(cpiArtifact.getTrackedObjectType()))
            .collect(Collectors.toList());
    }

    /**
     * Examples: an entirely synchronized package is always in scope; names [A] admit A but not B;
     * with no names and entire packages {P1}, an object of P2 is out; with no names and no entire
     * packages, everything is in.
     */
    private boolean isObjectInSynchronizationScope(
        String technicalName,
        boolean synchronizeEntirePackage,
        List<String> namesToSynchronize,
        Set<String> packageNamesToSynchronizeEntirely
    ) {
        if (synchronizeEntirePackage) {
            return true;
        }

        if (CollectionUtils.isNotEmpty(namesToSynchronize)) {
            return namesToSynchronize.contains(technicalName);
        }

        // empty set means that all objects should be synchronized
        return packageNamesToSynchronizeEntirely.isEmpty();
    }

    /**
     * For each stored package, pairs the prefetched artifacts of the requested type that are in
     * scope with their stored versions by name.
     */
    private List<ObjectVersionsPair> prepareArtifactsForSync(
        Agent agent,
        List<TrackedObject> packageTrackedObjects,
        TrackedObjectType artifactType,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts,
        List<String> technicalNamesToSynchronize,
        Set<String> packageNamesToSynchronizeEntirely,
        boolean batchMode
    ) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        packageTrackedObjects.forEach(integrationPackage -> {

            // Entire-package synchronization is decided per package, so one package can ignore the
            // name list while another is bound by it.
            boolean synchronizeEntirePackage = packageNamesToSynchronizeEntirely.contains(integrationPackage.getName());

            List<CpiArtifact> artifactsByPackages = getArtifactsByPackageAndType(integrationPackage.getName(), artifactType,
                packageNameToCpiArtifacts);

            for (CpiArtifact artifact : artifactsByPackages) {
                if (!isObjectInSynchronizationScope(
                        artifact.getTechnicalName(),
                        synchronizeEntirePackage,
                        technicalNamesToSynchronize,
                        packageNamesToSynchronizeEntirely
                    )
                ) {
                    log.debug(
                        "Artifact {} will not be synchronized because it is not in scope of this synchronization (names: {})",
                        artifact.getTechnicalName(),
                        technicalNamesToSynchronize
                    );
                    continue;
                }

                TrackedObject newTrackedObjectVersion = CpiTrackedObjectsFactory.createTrackedObjectForArtifact(
                    agent,
                    integrationPackage,
                    artifact
                );

                // The package's external ID becomes the pair's external package ID; predecessor
                // lookup uses the unfiltered map and removal the candidate map.
                ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(allLastRegisteredVersionsMap, lastRegisteredVersionsMap,
                    newTrackedObjectVersion, TrackedObject::getName, integrationPackage.getExternalId(), batchMode);

                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        });

        return cttPreparedTrackedObjects;
    }

    /**
     * Same flow as prepareArtifactsForSync, but documents of the requested type are loaded from
     * the client for all packages before the loop.
     */
    private List<ObjectVersionsPair> prepareDocumentsForSync(
        Agent agent,
        List<TrackedObject> packageTrackedObjects,
        TrackedObjectType documentType,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        List<String> documentsTechnicalNamesToSynchronize,
        Set<String> packageNamesToSynchronizeEntirely,
        boolean batchMode
    ) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        Map<String, List<CpiIntegrationDocument>> packageNameToDocumentsOfCurrentType = loadAllDocumentsFromPackagesByDocumentType(
            agent,
            documentType,
            packageTrackedObjects
        );

        packageTrackedObjects.forEach(integrationPackage -> {

            boolean synchronizeEntirePackage = packageNamesToSynchronizeEntirely.contains(integrationPackage.getName());

            // A package with no loaded document list contributes nothing.
            List<CpiIntegrationDocument> documents = packageNameToDocumentsOfCurrentType.getOrDefault(
                integrationPackage.getName(),
                new ArrayList<>()
            );

            for (CpiIntegrationDocument document : documents) {
                if (!isObjectInSynchronizationScope(
                        document.getTechnicalName(),
                        synchronizeEntirePackage,
                        documentsTechnicalNamesToSynchronize,
                        packageNamesToSynchronizeEntirely
                    )
                ) {
                    log.debug(
                        "Document {} will not be synchronized because it is not in scope of this synchronization (names: {})",
                        document.getTechnicalName(),
                        documentsTechnicalNamesToSynchronize
                    );
                    continue;
                }

                TrackedObject newTrackedObjectVersion = CpiTrackedObjectsFactory.createTrackedObjectForDocument(
                    agent,
                    integrationPackage,
                    document
                );

                ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(allLastRegisteredVersionsMap, lastRegisteredVersionsMap,
                    newTrackedObjectVersion, TrackedObject::getName, integrationPackage.getExternalId(), batchMode);
                cttPreparedTrackedObjects.add(objectVersionsPair);

            }
        });

        return cttPreparedTrackedObjects;
    }

    /**
     * Loads documents of one type for every given package in parallel, keyed by package name.
     */
    private Map<String, List<CpiIntegrationDocument>> loadAllDocumentsFromPackagesByDocumentType(
        Agent agent,
        TrackedObjectType documentType,
        List<TrackedObject> integrationPackages
    ) {
        log.debug(
            "#getAllDocumentsFromPackages: agent={}, documentType={}, countOfPackages={}",
            agent.getSystemId(),
            documentType,
            CollectionUtils.size(integrationPackages)
        );
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // Parallel threads write concurrently, hence the ConcurrentHashMap; a null document list
        // from the client would make put throw a NullPointerException.
        Map<String, List<CpiIntegrationDocument>> packageNameToCpiArtifactsForAggregation = new ConcurrentHashMap<>();

        integrationPackages.parallelStream()   //fixme parallel stream usage in the project (Warning)!!!
            .filter(Objects::nonNull)
            .forEach(integrationPackage -> packageNameToCpiArtifactsForAggregation.put(
                integrationPackage.getName(),
                cpiIntegrationDocumentClient.getDocumentsByPackage(
                    requestContext,
                    integrationPackage.getName(),
                    integrationPackage.getDeserializedAdditionalData().getPackageDisplayedName(),
                    integrationPackage.getExternalId(),
                    documentType.name()
                )
            ));

        // A plain HashMap copy is handed back to the caller.
        return new HashMap<>(packageNameToCpiArtifactsForAggregation);
    }

    /**
     * Uses one map for both lookup and removal, so only stored objects in that map can be a
     * predecessor; the resource and external configuration paths rely on this.
     */
    private ObjectVersionsPair buildObjectVersionsPair(
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        TrackedObject newTrackedObjectVersion,
        Function<TrackedObject, String> keyFetcher,
        String externalId,
        boolean batchMode
    ) {
        return buildObjectVersionsPair(lastRegisteredVersionsMap, lastRegisteredVersionsMap, newTrackedObjectVersion, keyFetcher, externalId,
            batchMode);
    }

    /**
     * Classifies one current object: no stored version under its key means created; otherwise the
     * stored version is attached as old and the type is set to updated only when the object counts
     * as newer, and is not set here otherwise.
     */
    private ObjectVersionsPair buildObjectVersionsPair(
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        TrackedObject newTrackedObjectVersion,
        Function<TrackedObject, String> keyFetcher,
        String externalId,
        boolean batchMode
    ) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);
        objectVersionsPair.setExternalPackageId(externalId);
        String key = keyFetcher.apply(newTrackedObjectVersion);
        if (allLastRegisteredVersionsMap.containsKey(key)) {
            TrackedObject lastRegisteredVersion = allLastRegisteredVersionsMap.get(key);
            // The key may be absent from the candidate map (filtered out or already synchronized);
            // removal is then a no-op, yet the pair still gets its predecessor from the unfiltered
            // map.
            lastRegisteredVersionsMap.remove(key);
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
            // Resource types are compared by payload bytes; every other type by last change date.
            if (TrackedObjectType.getCpiLocalResourceTypes().contains(newTrackedObjectVersion.getObjectType())) {
                if (checkIfCpiResourcesHasNewerVersion(
                    lastRegisteredVersion,
                    newTrackedObjectVersion,
                    batchMode)) {
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                }
            } else if (
                newTrackedObjectVersion.getLastChangeDate().after(
                    lastRegisteredVersion.getLastChangeDate()
                )
            ) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
        } else {
            // Any object whose key is missing from the unfiltered map is new, even if it was
            // previously deleted under another key.
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }
        return objectVersionsPair;
    }

    /**
     * Decides whether a resource changed by loading the stored payload and comparing uncompressed
     * bytes, then checking state differences that count as changes even when the bytes match.
     */
    private boolean checkIfCpiResourcesHasNewerVersion(
        TrackedObject lastRegisteredVersion,
        TrackedObject newTrackedObjectVersion,
        boolean batchMode
    ) {
        try {
            BlobStoreEntry lastRegisteredObjectVersionPayload = blobStoreEntryDao.getByIdAndOrganizationId(
                lastRegisteredVersion.getPayloadId(),
                lastRegisteredVersion.getOrganizationId(),
                batchMode
            );
            // Each side is decompressed according to its own flag, so the same content stored
            // compressed on one side and plain on the other still compares equal.
            boolean equals = compareVersionsWhileSync(
                lastRegisteredObjectVersionPayload.isCompressed() ?
                    ZipUtils.decompress(lastRegisteredObjectVersionPayload.getPayload()) :
                    lastRegisteredObjectVersionPayload.getPayload(),
                newTrackedObjectVersion.getPayloadEntry().isCompressed() ?
                    ZipUtils.decompress(newTrackedObjectVersion.getPayloadEntry().getPayload()) :
                    newTrackedObjectVersion.getPayloadEntry().getPayload()
            );
            // Equal bytes still count as updated when the stored version is deleted, is "Draft"
            // while the new one is any other version, or sits in a different package. Example:
            // same bytes, old "Draft", new non-Draft gives true.
            return !equals || lastRegisteredVersion.isDeleted() ||
                ("Draft".equals(lastRegisteredVersion.getVersion()) && !"Draft".equals(newTrackedObjectVersion.getVersion())) ||
                !Objects.equals(lastRegisteredVersion.getSwcName(), newTrackedObjectVersion.getSwcName());
        } catch (IOException ex) {
            log.debug("Cannot checkIfCpiResourcesHasNewerVersion: ", ex);
            throw new ApplicationException("Cannot checkIfCpiResourcesHasNewerVersion: ", ex);
        }
    }

    /**
     * Arrays.equals also treats two null arrays as equal and a null against a non-null array as
     * different.
     */
    private boolean compareVersionsWhileSync(
        byte[] lastRegisteredDirectoryObjectVersionPayload,
        byte[] serializedDirectoryState
    ) {
        return Arrays.equals(lastRegisteredDirectoryObjectVersionPayload, serializedDirectoryState);
    }

    /**
     * The checks run in order and the first match wins, so "IMPORTED_ARCHIVE" must precede
     * "ARCHIVE", which it also contains. Example: a category containing both "MAPPING" and
     * "SCRIPT" yields MAPPING. A category matching none of them throws ApplicationException.
     */
    private TrackedObjectType determineTrackedObjectType(String resourceCategory) {
        if (resourceCategory.contains("IMPORTED_ARCHIVE")) {
            return TrackedObjectType.CPI_IMPORTED_ARCHIVE;
        }

        if (resourceCategory.contains("MAPPING")) {
            return TrackedObjectType.MAPPING;
        }

        if (resourceCategory.contains("SCRIPT")) {
            return TrackedObjectType.SCRIPT;
        }

        if (resourceCategory.contains("ARCHIVE")) {
            return TrackedObjectType.ARCHIVE;
        }

        if (resourceCategory.contains("SCHEMA")) {
            return TrackedObjectType.SCHEMA;
        }

        if (resourceCategory.contains("FUNC_LIB")) {
            return TrackedObjectType.CPI_FUNC_LIB;
        }

        throw new ApplicationException(String.format("Cannot determine Tracked Object Type for %s", resourceCategory));
    }

    /**
     * Builds a search for the latest stored objects of the given types for the agent whose names
     * follow the parent name pattern.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteriaForResources(
        TrackedObject parentTrackedObject,
        List<TrackedObjectType> trackedObjectTypes,
        Agent agent
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(trackedObjectTypes);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        TrackedObjectFilter trackedObjectFilter = new TrackedObjectFilter(agent.getOrganizationId());
        // In String.format "%%" produces a single "%", so parent "OrderFlow" gives the pattern
        // "OrderFlow|%".
        trackedObjectFilter.setName(String.format("%s|%%", parentTrackedObject.getName()));
        trackedObjectFilter.wrapParams();
        trackedObjectSearchCriteria.setTrackedObjectFilter(trackedObjectFilter);
        return trackedObjectSearchCriteria;
    }
}
