/*
 * Synchronizes one new/old version pair of a tracked object per call and records what happened. It
 * picks a platform-specific service by registry type, collects the results in a map keyed by
 * object type, and stamps each result under that call's object type with the elapsed time. It then
 * writes every result into the Hazelcast multimap "cttObjectSynchronizationResults" under a key
 * built from the synchronization id and the type. The run-wide CttSynchronizationResult in the
 * Hazelcast map "cttAgentSynchronizationResults" is read for flags, tagging rules and filters. Its
 * per-type totals are changed only through the process manager's locked callback. Any exception
 * inside the dispatch becomes a failed result instead of propagating.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.irt.changetracking.synchronization.execution.git.CpiGitRepositoryManagementService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apihub.ApiHubObjectService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt.ApiManagementObjectsService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt.ApiManagementTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt.ApiManagementTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.CloudTpmAgreementTemplateTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.CloudTpmAgreementTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.CloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.CloudTpmTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiResourcesSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.PartnerDirectoryTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent.SecurityContentTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.PiTpmObjectService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.ProTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.ApiHubTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LoadedApiManagementObjectResult;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.license.ProductLicense;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.multimap.MultiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.irt.changetracking.synchronization.execution.utils.SynchronizationUtils.buildSynchronizationIdAndTrackedObjectTypeNameKey;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.API_PACKAGE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.API_PROXY;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_B2B_SCENARIO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getCpiLocalResourceTypes;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getCpiObjectTypesHavingLocalResources;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getSupportedObjectTypesForTaggingRules;
import static java.util.Collections.singletonList;
import static java.util.concurrent.TimeUnit.MINUTES;
import static org.slf4j.event.Level.DEBUG;
import static org.slf4j.event.Level.TRACE;

/**
 * Spring singleton with no mutable fields of its own; all state it touches lives in Hazelcast or
 * in the injected services, and Lombok generates the constructor over every final field.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectVersionSynchronizationService {

    private final PiTpmObjectService piTpmObjectService;
    private final ApiManagementObjectsService apiManagementObjectsService;
    private final ApiHubObjectService apiHubObjectService;
    private final TaggingService taggingService;
    private final ProTrackedObjectSynchronizationService proTrackedObjectSynchronizationService;
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    private final CpiResourcesSynchronizationService cpiResourcesSynchronizationService;
    private final CpiGitRepositoryManagementService cpiGitRepositoryManagementService;
    private final CloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService cloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService;
    private final CloudTpmAgreementTemplateTrackedObjectSynchronizationService cloudTpmAgreementTemplateTrackedObjectSynchronizationService;
    private final CloudTpmAgreementTrackedObjectSynchronizationService cloudTpmAgreementTrackedObjectSynchronizationService;
    private final CloudTpmTrackedObjectSynchronizationService cloudTpmTrackedObjectSynchronizationService;
    private final PartnerDirectoryTrackedObjectSynchronizationService partnerDirectoryTrackedObjectSynchronizationService;
    private final SecurityContentTrackedObjectSynchronizationService securityContentTrackedObjectSynchronizationService;
    private final ApiManagementTrackedObjectSynchronizationService apiManagementTrackedObjectSynchronizationService;
    private final ApiManagementTrackedObjectTypeSynchronizationService apiManagementTrackedObjectTypeSynchronizationService;

    /**
     * Runs a callback against the shared CttSynchronizationResult for a synchronization id while
     * holding a lock. Every call here waits up to 5 minutes and passes separate messages for the
     * timeout case and the interrupted case.
     */
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;
    /**
     * Builds the per-agent request context needed before the external-configuration client can be
     * called for an integration flow.
     */
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    /**
     * Source of the distributed map of run-wide synchronization results and of the multimap that
     * collects per-object results.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Entry point bound by Camel: each parameter is filled from the message header of the given
     * name and the pair comes from the body. The method returns nothing; its output is the set of
     * entries put into the results multimap for this synchronization id.
     */
    public void syncObjectVersion(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("registry") RegistryType registryType,
        @Header("objectType") TrackedObjectType objectType,
        @Header("git") Git git,
        @Header("productLicense") ProductLicense productLicense,
        @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
        @Header("artifactReferencesThatShouldBeSynchronized") Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        @Header("tpmObjectReferencesThatShouldBeSynchronized") Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized,
        @Header("integrationRuntimeArtifacts") List<IntegrationContent> integrationRuntimeArtifacts,
        @Body ObjectVersionsPair newAndOldObjectState
    ) {
        // Pairs whose object did not change are logged at TRACE so the common no-change case does
        // not flood DEBUG output; every other pair type logs at DEBUG.
        log.atLevel(newAndOldObjectState.getType() == ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED ? TRACE : DEBUG)
            .log("syncObjectVersion: agent={}, registry type={}, object type={}, pair={}",
                agent.getSystemId(), registryType, objectType, newAndOldObjectState
            );
        // Fixed to true and passed to every downstream call that accepts a batch flag, so all
        // writes from this method go through the batch path of those services.
        boolean batchMode = true;

        TrackedObject oldVersionObject = newAndOldObjectState.getOldVersionObject();
        TrackedObject newVersionObject = newAndOldObjectState.getNewVersionObject();
        // With both versions absent there is nothing to compare, so no result is recorded and no
        // multimap entry is written. Past this point at least one version is non-null, which the
        // name lookups below and in the catch block rely on.
        if (newVersionObject == null && oldVersionObject == null) {
            return;
        }
        // Timing starts after the empty-pair check, so skipped pairs get no processing time.
        long startTime = System.nanoTime();
        // Keyed by object type because one sync can yield results of several types. Most branches
        // store everything under the incoming objectType, but the PRO branch merges whatever map
        // its service returns.
        Map<TrackedObjectType, List<CttObjectSynchronizationResult>> cttObjectSynchronizationResultsMap = new HashMap<>();
        try {
            switch (registryType) {
                case INTEGRATION_DIRECTORY:
                case REPOSITORY:
                case IRT_REGISTRY: {
                    // The PRO service returns its own type-to-results map, which is merged as is,
                    // so its keys decide the multimap keys later.
                    cttObjectSynchronizationResultsMap.putAll(proTrackedObjectSynchronizationService.syncProObject(
                        newAndOldObjectState,
                        getSynchronizationResult(synchronizationId),
                        objectTypeSynchronizationContext,
                        productLicense
                    ));
                    break;
                }
                // PI TPM objects yield exactly one result, stored under the incoming type.
                case PI_TPM: {
                    cttObjectSynchronizationResultsMap.put(objectType, singletonList(
                        piTpmObjectService.syncTpmObject(
                            agent,
                            newAndOldObjectState,
                            productLicense
                        )));
                    break;
                }
                case CLOUD_TPM: {
                    // Read once for the B2B scenario call below; the other cases in this branch
                    // look the run result up again through getSynchronizationResult.
                    CttSynchronizationResult synchronizationResult = getSynchronizationResult(synchronizationId);
                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
                    switch (objectType) {
                        // MIG and MAG objects share the integration advisory service and may
                        // return several version results.
                        case CLOUD_MIG:
                        case CLOUD_MAG:
                            List<CttObjectSynchronizationResult> migResults = cloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService.syncVersionedTpmObject(
                                newAndOldObjectState,
                                getSynchronizationResult(synchronizationId),
                                agent,
                                batchMode
                            );
                            cttObjectSynchronizationResults.addAll(migResults);
                            break;
                        case CLOUD_AGREEMENT_TEMPLATE:
                            List<CttObjectSynchronizationResult> agreementTemplateVersions = cloudTpmAgreementTemplateTrackedObjectSynchronizationService.syncVersionedTpmObject(
                                newAndOldObjectState,
                                getSynchronizationResult(synchronizationId),
                                agent,
                                batchMode
                            );
                            cttObjectSynchronizationResults.addAll(agreementTemplateVersions);
                            break;
                        case CLOUD_AGREEMENT:
                            List<CttObjectSynchronizationResult> agreementVersionsResults =
                                cloudTpmAgreementTrackedObjectSynchronizationService.syncVersionedTpmObject(
                                    newAndOldObjectState,
                                    getSynchronizationResult(synchronizationId),
                                    agent,
                                    batchMode
                                );
                            cttObjectSynchronizationResults.addAll(agreementVersionsResults);
                            // True when at least one agreement version result reports differing
                            // versions. For example, results [equal, not equal] give true and
                            // [equal, equal] give false; the flag tells the B2B scenario sync
                            // whether the agreement changed.
                            boolean agreementChanged = agreementVersionsResults.stream().anyMatch(
                                agreementVersionResult -> !agreementVersionResult.isVersionsAreEqual()
                            );
                            // Scenario results are appended to the same list so that the counting
                            // step below sees them under CLOUD_B2B_SCENARIO.
                            List<CttObjectSynchronizationResult> b2BScenarioCttObjectSynchronizationResults =
                                cloudTpmTrackedObjectSynchronizationService.syncB2BScenario(
                                    agreementChanged,
                                    newAndOldObjectState,
                                    synchronizationResult,
                                    agent,
                                    tpmObjectReferencesThatShouldBeSynchronized,
                                    batchMode
                                );
                            cttObjectSynchronizationResults.addAll(b2BScenarioCttObjectSynchronizationResults);
                            break;
                        // Every other Cloud TPM type produces a single result through the generic
                        // TPM service.
                        default:
                            CttObjectSynchronizationResult cttObjectSynchronizationResult =
                                cloudTpmTrackedObjectSynchronizationService.syncTpmObject(
                                    newAndOldObjectState,
                                    getSynchronizationResult(synchronizationId),
                                    productLicense,
                                    agent,
                                    batchMode
                                );
                            cttObjectSynchronizationResults.add(cttObjectSynchronizationResult);
                            break;
                    }
                    // Only CLOUD_B2B_SCENARIO results add to the run-wide totals here. Results of
                    // the main type itself are not counted by this step.
                    processCpiOrTpmSynchronizationResult(
                        agent,
                        registryType,
                        objectType,
                        synchronizationId,
                        cttObjectSynchronizationResults,
                        singletonList(CLOUD_B2B_SCENARIO)
                    );
                    // The whole list, scenario results included, is stored under the incoming
                    // type. The multimap key therefore uses that type even for entries whose own
                    // object type is CLOUD_B2B_SCENARIO.
                    cttObjectSynchronizationResultsMap.put(objectType, cttObjectSynchronizationResults);
                    break;
                }
                // Partner directory objects produce one result; the service receives the object
                // type explicitly.
                case PARTNER_DIRECTORY: {
                    cttObjectSynchronizationResultsMap.put(objectType, singletonList(
                        partnerDirectoryTrackedObjectSynchronizationService.syncPartnerDirectoryObject(
                            newAndOldObjectState,
                            objectType,
                            getSynchronizationResult(synchronizationId),
                            productLicense,
                            agent,
                            batchMode
                        )
                    ));
                    break;

                }
                // Security content objects produce one result each.
                case SECURITY_CONTENT: {
                    cttObjectSynchronizationResultsMap.put(objectType, singletonList(
                        securityContentTrackedObjectSynchronizationService.syncSecurityContentObject(
                            newAndOldObjectState,
                            getSynchronizationResult(synchronizationId),
                            productLicense,
                            agent,
                            batchMode
                        )
                    ));
                    break;
                }
                case CLOUD_INTEGRATION: {
                    // One holder is handed to syncCpiObject and later to the resource sync, so
                    // anything the first call stores there is visible to the second without
                    // reloading.
                    Wrapper<LoadedCpiObjectResult> loadedArtifactResultHolder = new Wrapper<>();
                    // Reads the run-wide result directly; it is needed for the force flag,
                    // link-rebuild flag, tagging rules and documentation steps below.
                    IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
                    CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
                    List<CpiExternalConfiguration> cpiExternalConfigurationList = new ArrayList<>();
                    // External configurations are fetched only for integration flows; for other
                    // CPI types an empty list is passed on.
                    if (objectType == CPI_IFLOW) {
                        // Uses the new version's name, falling back to the old one when the object
                        // was deleted; the earlier guard ensures one of them exists.
                        String iFlowName = Objects.nonNull(newAndOldObjectState.getNewVersionObject()) ? newAndOldObjectState.getNewVersionObject().getName() : newAndOldObjectState.getOldVersionObject().getName();
                        cpiExternalConfigurationList.addAll(
                            cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(requestContextCreationService.createRequestContext(agent), iFlowName)
                        );
                    }
                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
                    cttObjectSynchronizationResults.add(
                        cpiTrackedObjectSynchronizationService.syncCpiObject(
                            synchronizationId,
                            agent,
                            git,
                            newAndOldObjectState,
                            loadedArtifactResultHolder,
                            productLicense,
                            integrationRuntimeArtifacts,
                            cpiExternalConfigurationList
                        )
                    );

                    // Types that own local resources get a second pass over their resources. A
                    // version difference or the run's force flag triggers resource sync, and equal
                    // versions mark the object for linking to existing tracked objects. For
                    // example, equal versions with force off give needToSynchronizeResources=false
                    // and needToAddToExistedTrackedObjects=true.
                    if (getCpiObjectTypesHavingLocalResources().contains(objectType)) {
                        boolean needToAddToExistedTrackedObjects = cttObjectSynchronizationResults.get(0).isVersionsAreEqual();
                        boolean needToSynchronizeResources = !cttObjectSynchronizationResults.get(0).isVersionsAreEqual() || synchronizationResult.isSynchronizeTrackedObjectsForcibly();
                        boolean rebuildLinksForcefully = synchronizationResult.isRebuildLinksForcefully();

                        cttObjectSynchronizationResults.addAll(
                            cpiResourcesSynchronizationService.prepareAndSyncExternalConfigurationAndResources(
                                agent,
                                registryType,
                                objectType,
                                newAndOldObjectState,
                                productLicense,
                                loadedArtifactResultHolder,
                                artifactReferencesThatShouldBeSynchronized,
                                cpiExternalConfigurationList,
                                needToSynchronizeResources,
                                rebuildLinksForcefully,
                                needToAddToExistedTrackedObjects,
                                batchMode
                            )
                        );
                    } else {
                        // Types without local resources skip the resource pass and only get the
                        // restore step for the old/new pair.
                        cpiTrackedObjectSynchronizationService.restoreObjectIfNeeded(oldVersionObject, newVersionObject, batchMode);
                    }
                    // Tagging rules apply only to created or updated objects of a type the agent's
                    // platform supports, so the new version is the one evaluated.
                    if (shouldEvaluateTaggingRulesForCpiMainObject(newAndOldObjectState, objectType, agent.getPlatform())) {
                        taggingService.evaluateTrackedObjectWithTaggingRules(
                            newAndOldObjectState.getNewVersionObject(),
                            synchronizationResult.getTaggingRules(),
                            batchMode
                        );
                    }
                    // Adds to the run totals only results whose type is a CPI local resource type;
                    // the main object's result is not counted here.
                    processCpiOrTpmSynchronizationResult(
                        agent,
                        registryType,
                        objectType,
                        synchronizationId,
                        cttObjectSynchronizationResults,
                        getCpiLocalResourceTypes()
                    );
                    // Runs after counting; it does nothing unless the conditions in
                    // buildIFlowDocumentationIfNecessary hold.
                    buildIFlowDocumentationIfNecessary(
                        cttSynchronizationResultMap,
                        synchronizationResult,
                        synchronizationId,
                        agent,
                        git,
                        newAndOldObjectState,
                        objectType,
                        batchMode
                    );
                    cttObjectSynchronizationResultsMap.put(objectType, cttObjectSynchronizationResults);
                    break;
                }
                case API_MANAGEMENT: {
                    // Shared between the object sync and the inner-object preparation below, which
                    // reads the loaded proxy model from it.
                    Wrapper<LoadedApiManagementObjectResult> loadedApiProxyResultHolder = new Wrapper<>();

                    CttObjectSynchronizationResult apiManagementSynchronizationResult =
                        apiManagementTrackedObjectSynchronizationService.syncApiManagementObjects(
                            synchronizationId,
                            agent,
                            git,
                            newAndOldObjectState,
                            loadedApiProxyResultHolder,
                            productLicense
                        );

                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>(
                        singletonList(apiManagementSynchronizationResult)
                    );
                    // The list is stored before inner results are added. Because the map holds the
                    // same list, everything appended later, including failed preparations, ends up
                    // in the stored entry.
                    cttObjectSynchronizationResultsMap.put(objectType, cttObjectSynchronizationResults);

                    // Captured from the proxy's own result and used to decide how links to its
                    // children are added.
                    boolean needToAddToExistedTrackedObjects = apiManagementSynchronizationResult.isVersionsAreEqual();

                    List<CttObjectSynchronizationResult> failedSynchronizationResults = new ArrayList<>();

                    // Only API proxies have inner objects; other API Management types keep their
                    // single result.
                    if (API_PROXY.equals(objectType)) {
                        // A changed proxy is split into inner objects that are synced and then
                        // linked. An unchanged proxy reuses the inner objects already tracked for
                        // its latest version.
                        if (!cttObjectSynchronizationResults.get(0).isVersionsAreEqual()) {
                            LoadedApiManagementObjectResult loadedApiProxyResult = loadedApiProxyResultHolder.getItem();
                            ApiProxyModel apiProxyModel = null;
                            // The model is used only if it was loaded and really is an
                            // ApiProxyModel; otherwise null is passed to the preparation step.
                            if (loadedApiProxyResult != null && loadedApiProxyResult.getApiManagementObjectModel() instanceof ApiProxyModel) {
                                apiProxyModel = (ApiProxyModel) loadedApiProxyResult.getApiManagementObjectModel();
                            }
                            // Preparation failures go into failedSynchronizationResults rather
                            // than the main list. They are appended only after counting, so they
                            // do not raise the run totals.
                            List<ObjectVersionsPair> preparedApiProxyInnerObject = apiManagementTrackedObjectTypeSynchronizationService.prepareApiProxyInnerObjectsForSync(
                                agent,
                                newAndOldObjectState,
                                apiProxyModel,
                                failedSynchronizationResults
                            );
                            // Drops the loaded proxy model from the holder once inner objects have
                            // been prepared from it.
                            loadedApiProxyResultHolder.setItem(null);
                            // Filled by each inner-object sync and then used to link the proxy to
                            // newly inserted and already existing children.
                            List<String> insertedResourceIds = new ArrayList<>();
                            List<String> existedResourceIds = new ArrayList<>();
                            syncApiProxyInnerObjects(agent, registryType, cttObjectSynchronizationResults, preparedApiProxyInnerObject, insertedResourceIds, existedResourceIds, productLicense);

                            apiManagementTrackedObjectSynchronizationService.addLinksBetweenApiProxyAndChildren(
                                newAndOldObjectState,
                                needToAddToExistedTrackedObjects,
                                insertedResourceIds,
                                existedResourceIds
                            );
                        } else {
                            // Unchanged proxy: the existing inner objects of its latest version
                            // are added as results, so they still appear in the output and the
                            // counts though nothing was synced again.
                            List<TrackedObject> existentInnerTrackedObjectsForLatestApiProxyVersion = apiManagementObjectsService.getInnerTrackedObjectsForApiProxy(
                                agent,
                                oldVersionObject,
                                true
                            );
                            existentInnerTrackedObjectsForLatestApiProxyVersion.forEach(
                                existentInnerTrackedObject -> cttObjectSynchronizationResults.add(
                                    new CttObjectSynchronizationResult(
                                        existentInnerTrackedObject.getId(),
                                        null,
                                        existentInnerTrackedObject.getName(),
                                        existentInnerTrackedObject.getObjectType(),
                                        existentInnerTrackedObject.getGroupId(),
                                        false,
                                        true,
                                        false
                                    )
                                )
                            );
                        }
                    }
                    // Groups every result, the proxy's own included, by its object type for the
                    // counting callback.
                    Map<TrackedObjectType, List<CttObjectSynchronizationResult>> objectTypeToSyncResultsForApiProxiesMap =
                        buildMultiValueMapFromList(
                            cttObjectSynchronizationResults,
                            CttObjectSynchronizationResult::getObjectType,
                            CttObjectSynchronizationResult::getSelf
                        );
                    // Under the run lock, each API Management resource type present adds its
                    // number of results to the type's total. Types outside that list, and the
                    // failed preparations added afterwards, are not counted.
                    trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
                        synchronizationId,
                        cttSynchronizationResult -> {
                            List<TrackedObjectType> resourceTypes = TrackedObjectType.getApiManagementResourceObjectTypes();
                            for (TrackedObjectType trackedObjectType : objectTypeToSyncResultsForApiProxiesMap.keySet()) {
                                if (resourceTypes.contains(trackedObjectType)) {
                                    CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(trackedObjectType);
                                    resultItem.setCountTotal(objectTypeToSyncResultsForApiProxiesMap.get(trackedObjectType).size() + resultItem.getCountTotal());
                                }
                            }
                        },
                        5, MINUTES,
                        String.format(
                            "Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                            synchronizationId, objectType.getTitle(), registryType.getTitle(), agent
                        ),
                        String.format(
                            "Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                            objectType.getTitle(), registryType.getTitle(), synchronizationId, agent
                        )
                    );
                    // Appended after counting and into the list already stored in the map, so
                    // preparation failures are reported without being counted.
                    cttObjectSynchronizationResults.addAll(failedSynchronizationResults);
                    break;
                }
                case API_HUB: {
                    // Packages and other API Hub objects interact through the run's filter: a
                    // package sync records its name there, and other types read the recorded
                    // package names back.
                    Set<String> changedApiPackageNames;
                    if (API_PACKAGE.equals(objectType)) {
                        // Package syncs pass no name set; instead, unless the package is
                        // unchanged, its name (new version first, else old) is stored on the
                        // shared filter under the lock.
                        changedApiPackageNames = null;
                        trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
                            synchronizationId,
                            cttSynchronizationResult -> {
                                // The cast assumes the run's filter is an
                                // ApiHubTrackedObjectsSynchronizationFilter whenever an API Hub
                                // package is synced.
                                if (!ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED.equals(newAndOldObjectState.getType())) {
                                    ((ApiHubTrackedObjectsSynchronizationFilter) cttSynchronizationResult.getTrackedObjectsSynchronizationFilter())
                                        .setApiPackageName(newVersionObject != null ? newVersionObject.getName() : oldVersionObject.getName());
                                }
                            },
                            5, MINUTES,
                            String.format(
                                "Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                                synchronizationId, objectType.getTitle(), registryType.getTitle(), agent
                            ),
                            String.format(
                                "Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                                objectType.getTitle(), registryType.getTitle(), synchronizationId, agent
                            )
                        );

                    } else {
                        // Non-package API Hub objects receive the package names gathered in the
                        // filter for API_PACKAGE, read from the current run result.
                        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
                        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
                        changedApiPackageNames = synchronizationResult.getTrackedObjectsSynchronizationFilter().getTrackedObjectNames(API_PACKAGE);
                    }
                    CttObjectSynchronizationResult cpiObjectSynchronizationResult =
                        apiHubObjectService.syncApiHubObject(
                            agent,
                            newAndOldObjectState,
                            productLicense,
                            changedApiPackageNames
                        );
                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
                    cttObjectSynchronizationResults.add(cpiObjectSynchronizationResult);
                    cttObjectSynchronizationResultsMap.put(objectType, cttObjectSynchronizationResults);
                    break;
                }
                // Unknown registry types throw here, so they are recorded as a failed result by
                // the catch block below.
                default:
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }
        } catch (Exception ex) {
            // Any failure in the branch replaces that branch's results with a failure entry, so
            // one bad object never stops the caller's processing.
            log.error("Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}",
                newVersionObject, oldVersionObject, registryType.getTitle(), agent, ex
            );
            String name;
            String groupId;
            // Name and group id come from the old version when present, otherwise from the new
            // one; the guard at the top ensures one exists.
            if (oldVersionObject != null) {
                name = oldVersionObject.getName();
                groupId = oldVersionObject.getGroupId();
            } else {
                name = newVersionObject.getName();
                groupId = newVersionObject.getGroupId();
            }
            List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
            cttObjectSynchronizationResults.add(
                new CttObjectSynchronizationResult(
                    newVersionObject != null ? newVersionObject.getId() : null,
                    oldVersionObject != null ? oldVersionObject.getId() : null,
                    name,
                    objectType,
                    groupId,
                    oldVersionObject == null,
                    false,
                    true,
                    ErrorMessageCollector.collectAndConsolidateErrorMessages(ex)
                )
            );
            // A failed integration flow also produces failure results for its resources, built
            // from the same pair and exception.
            if (CPI_IFLOW.equals(objectType)) {
                cttObjectSynchronizationResults.addAll(
                    cpiTrackedObjectSynchronizationService.createFailedSynchronizationResultsForIFlowResources(
                        agent,
                        newAndOldObjectState,
                        ex
                    )
                );
            }
            // Overwrites whatever partial list the branch had stored for objectType before it
            // failed.
            cttObjectSynchronizationResultsMap.put(objectType, cttObjectSynchronizationResults);
        }

        // The one elapsed time is set on each result under objectType, not divided among them. For
        // example, a proxy and three inner objects taking 40 ms together each get 40 ms. Results
        // the PRO branch stored under other keys keep no time.
        long processingTime = System.nanoTime() - startTime;
        for (CttObjectSynchronizationResult cttObjectSynchronizationResult : cttObjectSynchronizationResultsMap.get(objectType)) {
            cttObjectSynchronizationResult.setProcessingTime(processingTime);
        }

        // Cluster-wide collection of per-object results; entries are added and never replaced, so
        // repeated calls for one key accumulate.
        MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMultiMap =
            hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");

        // Every list in the map is written, each entry keyed by synchronization id plus the map
        // key rather than by the result's own type.
        for (Entry<TrackedObjectType, List<CttObjectSynchronizationResult>> entry : cttObjectSynchronizationResultsMap.entrySet()) {
            TrackedObjectType trackedObjectType = entry.getKey();
            List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = entry.getValue();
            for (CttObjectSynchronizationResult cttObjectSynchronizationResult : cttObjectSynchronizationResults) {
                cttObjectSynchronizationResultsMultiMap.put(
                    buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, trackedObjectType),
                    cttObjectSynchronizationResult
                );
            }
        }
    }

    /**
     * Adds per-type counts to the run-wide result for the given child types only, skipping failed
     * results. It groups the results by object type first and then, under the run lock, raises
     * each matching type's total. The totals accumulate across calls for the same synchronization
     * id.
     */
    private void processCpiOrTpmSynchronizationResult(
        Agent agent,
        RegistryType registryType,
        TrackedObjectType objectType,
        String synchronizationId,
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
        List<TrackedObjectType> childObjectTypes
    ) {
        // Grouping up front keeps the work done inside the locked callback to counting and
        // updating totals.
        Map<TrackedObjectType, List<CttObjectSynchronizationResult>> objectTypeToSyncResultsMap =
            buildMultiValueMapFromList(
                cttObjectSynchronizationResults,
                CttObjectSynchronizationResult::getObjectType,
                CttObjectSynchronizationResult::getSelf
            );
        trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> {
                for (TrackedObjectType trackedObjectType : objectTypeToSyncResultsMap.keySet()) {
                    if (childObjectTypes.contains(trackedObjectType)) {
                        CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(trackedObjectType);
                        List<CttObjectSynchronizationResult> nonFailedResults = objectTypeToSyncResultsMap.get(trackedObjectType)
                            .stream()
                            .filter(cpiObjectSynchronizationResult -> !cpiObjectSynchronizationResult.isSynchronizationFailed())
                            .toList();

                        // Cloud TPM B2B scenario results are counted by distinct group id
                        int countTotalForType = TrackedObjectType.CLOUD_B2B_SCENARIO.equals(trackedObjectType)
                            ? (int) nonFailedResults.stream().map(CttObjectSynchronizationResult::getGroupId).distinct().count()
                            : nonFailedResults.size();
                        // Adds to the existing total rather than replacing it, because many
                        // objects of one run report into the same item. For example, B2B results
                        // with group ids A, A, B add 2, while three non-failed CPI resource
                        // results add 3.
                        resultItem.setCountTotal(countTotalForType + resultItem.getCountTotal());
                    }
                }
            },
            5, MINUTES,
            String.format(
                "Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                synchronizationId, objectType.getTitle(), registryType.getTitle(), agent
            ),
            String.format(
                "Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                objectType.getTitle(), registryType.getTitle(), synchronizationId, agent
            )
        );
    }

    /**
     * True only for created or updated pairs whose type is in the platform's set of types
     * supported by tagging rules; deleted and unchanged pairs are never tagged.
     */
    private boolean shouldEvaluateTaggingRulesForCpiMainObject(
        ObjectVersionsPair objectVersionsPair,
        TrackedObjectType trackedObjectType,
        Platform platform
    ) {
        return (
            objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_CREATED)
                || objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_UPDATED)
        ) && getSupportedObjectTypesForTaggingRules(platform).contains(trackedObjectType);
    }

    /**
     * Builds integration-flow documentation into the Git repository only when a repository is
     * present, the agent asks for scenario documentation, the type is CPI_IFLOW, and either the
     * pair type allows documentation or the run is initializing the repository.
     */
    private void buildIFlowDocumentationIfNecessary(
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
        CttSynchronizationResult synchronizationResult,
        String synchronizationId,
        Agent agent,
        Git git,
        ObjectVersionsPair objectVersionsPair,
        TrackedObjectType objectType,
        boolean batchMode
    ) {
        if (git != null
            && agent.getDeserializedAdditionalData().isAddScenarioDocumentation()
            && CPI_IFLOW.equals(objectType)
            && (ObjectVersionsPair.ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION.contains(objectVersionsPair.getType())
            || synchronizationResult.isInitializeGitRepository())
        ) {
            // Uses the new version when the pair type allows documentation and a new version
            // exists; otherwise the old one. For example, during repository initialization an
            // unchanged pair falls through to its old version.
            TrackedObject trackedObject = ObjectVersionsPair.ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION.contains(objectVersionsPair.getType())
                && objectVersionsPair.getNewVersionObject() != null
                ? objectVersionsPair.getNewVersionObject()
                : objectVersionsPair.getOldVersionObject();
            cpiGitRepositoryManagementService.buildIFlowDocumentationAndAddToGitSynchronized(
                git,
                trackedObject,
                agent,
                cttSynchronizationResultMap,
                synchronizationId,
                batchMode
            );
        }
    }

    /**
     * Syncs each prepared inner object of an API proxy on its own and appends its result to the
     * caller's list. The inserted and existing id lists are shared with the caller for linking
     * afterwards. A failure on one inner object adds a failed result and the loop moves on to the
     * next.
     */
    private void syncApiProxyInnerObjects(
        Agent agent,
        RegistryType registryType,
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
        List<ObjectVersionsPair> preparedResources,
        List<String> insertedResourceIds,
        List<String> existedResourceIds,
        ProductLicense productLicense
    ) {
        for (ObjectVersionsPair resourceObjectVersionsPair : preparedResources) {
            try {
                cttObjectSynchronizationResults.add(
                    apiManagementTrackedObjectSynchronizationService.syncApiProxyInnerObject(
                        resourceObjectVersionsPair,
                        insertedResourceIds,
                        existedResourceIds,
                        productLicense,
                        agent
                    )
                );
            } catch (Exception ex) {
                // Logged at DEBUG because the failure is also returned as a result with its root
                // cause message.
                log.debug("Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}. Cause: {}",
                    resourceObjectVersionsPair.getNewVersionObject(),
                    resourceObjectVersionsPair.getOldVersionObject(),
                    registryType.getTitle(),
                    agent,
                    ex
                );
                // The failed result takes its group id from the old version when there is one,
                // else from the new version, and carries the root cause message of the exception.
                cttObjectSynchronizationResults.add(
                    new CttObjectSynchronizationResult(
                        resourceObjectVersionsPair.getNewVersionObject().getId(),
                        resourceObjectVersionsPair.getOldVersionObject() == null
                            ? null
                            : resourceObjectVersionsPair.getOldVersionObject().getId(),
                        resourceObjectVersionsPair.getNewVersionObject().getName(),
                        resourceObjectVersionsPair.getNewVersionObject().getObjectType(),
                        resourceObjectVersionsPair.getOldVersionObject() != null
                            ? resourceObjectVersionsPair.getOldVersionObject().getGroupId()
                            : resourceObjectVersionsPair.getNewVersionObject().getGroupId(),
                        resourceObjectVersionsPair.getOldVersionObject() == null,
                        false,
                        true,
                        ExceptionUtils.getRootCauseMessage(ex)
                    )
                );
            }
        }
    }

    /**
     * Looks up the run-wide result for the synchronization id in the shared Hazelcast map; like
     * any map lookup it yields null when no entry exists for that id.
     */
    private CttSynchronizationResult getSynchronizationResult(String synchronizationId) {
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        return cttSynchronizationResultMap.get(synchronizationId);
    }

}
