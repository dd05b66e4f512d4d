/*
 * Defines the Apache Camel routes that carry one agent's tracked-object synchronization from an
 * incoming request to a finished result. A request enters the filtering route, which loads the
 * agent and initializes the result, then moves to the join route, where a joiner decides whether
 * the run may start and, if so, a wire tap hands it to the main route. The main route checks the
 * licence, runs the staged work in a separate direct route, and completes the result in a finally
 * block whether or not that work failed. Per-type work goes through a shared route that splits the
 * body first into object types and then into prepared objects. State for the run is carried in
 * exchange headers, some of them created fresh for each exchange by the private init methods.
 */
package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.CHECKING_NOT_SYNCHRONIZED_SHARED_RESOURCES;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.CHECKING_NOT_SYNCHRONIZED_TRANSPORT_ITEMS;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.CTT_OBJECTS_SYNCHRONIZATION;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.INTEGRATION_OBJECTS_SYNCHRONIZATION;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.LINKING_CTT_OBJECTS;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.PRO_AGREEMENTS_LINKING;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.SYNCHRONIZATION_FINISHED;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.UPDATING_CPI_ENDPOINTS;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.UPDATING_DISTRIBUTION_CONFIGURATION;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_JOIN_SYNCHRONIZATION_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_SYNCHRONIZATION_ROUTE;

/**
 * A Spring component, so Camel builds these routes at startup. Beans are called by name, for
 * example "trackedObjectsSynchronizationService", and Camel resolves those names from the registry
 * at runtime, so renaming a bean shows up as a route failure rather than a compile error.
 */
@Slf4j
@Component
public class TrackedObjectsSynchronizationProcessPipeline extends RouteBuilder {

    /**
     * Direct endpoint for the staged work. In the shown code it is reached only by the to() call
     * inside the main route's doTry.
     */
    public static final String CTT_SYNCHRONIZATION_AFTER_LICENCE_CHECK_ROUTE = "direct:cttSynchronizationAfterLicenceCheck";

    /**
     * Builds seven routes. In the staged route, the CTT step runs either the on-demand SAP route
     * or the common route twice, the second time after addPiAdditionalObjectTypes has changed the
     * body. It then runs the additional-CPI loop, the git update and push, the shared-resource and
     * transport-item checks, the CPI endpoint update, linking, integration objects, and finally
     * PRO agreement linking or the CPI distribution configuration. Each stage first sets the
     * synchronizationStage header and then calls setSynchronizationStage, so that the header
     * already holds the new stage when the service reads it.
     */
    @Override
    public void configure() throws Exception {

        // Turns the request into a started result. The agentId header becomes the body so that
        // getById receives it as its argument. The loaded agent is stored in the agent header,
        // which later routes read for organizationId, systemId and platform. The registry-types
        // header is set before initCttSynchronizationResult runs.
        from(CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .routeId(CTT_SYNCHRONIZATION_FILTERING_ROUTE.routeId)
                .startupOrder(CTT_SYNCHRONIZATION_FILTERING_ROUTE.order)
                .setBody().header("agentId")
                .setHeader("agent").method("agentSearchService", "getById")
                .setHeader("synchronizedRegistries").method("trackedObjectsSynchronizationService", "setRegistryTypesHeader")
                .bean("trackedObjectsSynchronizationService", "initCttSynchronizationResult")
                .to(CTT_JOIN_SYNCHRONIZATION_ROUTE.sourceChannel);

        // The joiner's result becomes the body, and only a result whose stage is READY_TO_START
        // goes any further. For that case the result id and the change-date entries are copied
        // into headers, and wireTap sends a copy of the exchange to the main route without waiting
        // for it. The join route therefore returns to its caller while the synchronization runs.
        // Any other stage ends the exchange here, with no change to the headers.
        from(CTT_JOIN_SYNCHRONIZATION_ROUTE.sourceChannel)
                .routeId(CTT_JOIN_SYNCHRONIZATION_ROUTE.routeId)
                .startupOrder(CTT_JOIN_SYNCHRONIZATION_ROUTE.order)
                .bean("trackedObjectsSynchronizationProcessJoiner", "joinSynchronizations")
                .choice()
                .when(simple("${body.stage} == 'READY_TO_START'"))
                .setHeader("synchronizationId", simple("${body.synchronizationResultId}"))
                .setHeader("updatedAgentObjectTypeToLastChangeDateEntries", simple("${body.updatedAgentObjectTypeToLastChangeDateEntries}"))
                .wireTap(CTT_SYNCHRONIZATION_ROUTE.sourceChannel)
                .endChoice()
                .end();

        // Loads the licence for the agent's organization and validates it before any staged work
        // begins, so an invalid licence throws into the same doCatch as a failure in the staged
        // route. Any Throwable is logged and passed to processFailedSynchronization. The finally
        // block then runs completeSynchronization and sets the stage to SYNCHRONIZATION_FINISHED
        // on both the success path and the failure path.
        from(CTT_SYNCHRONIZATION_ROUTE.sourceChannel)
                .routeId(CTT_SYNCHRONIZATION_ROUTE.routeId)
                .startupOrder(CTT_SYNCHRONIZATION_ROUTE.order)
                .doTry()
                .setHeader("irtLicense").method("licensePersistenceService", "getIrtLicense(${header.agent.organizationId})")
                .setHeader("productLicense", simple("${header.irtLicense.productLicense}"))
                .bean("licenseService", "validateLicenseAndThrowExceptionIfNotValid(${header.irtLicense})")
                .to(CTT_SYNCHRONIZATION_AFTER_LICENCE_CHECK_ROUTE)
                .endDoTry()
                .doCatch(Throwable.class)
                .log(LoggingLevel.ERROR, log, "Synchronization of ${body} object types for agent ${header.agent.systemId} failed.")
                .bean("trackedObjectsSynchronizationService", "processFailedSynchronization")
                .doFinally()
                .bean("trackedObjectsSynchronizationService", "completeSynchronization")
                .setHeader("synchronizationStage", constant(SYNCHRONIZATION_FINISHED))
                .end();

        // The synchronization after its licence check, run inside the doTry of the main flow: its
        // errors go back to that doTry.
        from(CTT_SYNCHRONIZATION_AFTER_LICENCE_CHECK_ROUTE)
                .routeId("cttSynchronizationAfterLicenceCheckRoute")
                .errorHandler(noErrorHandler())
                // For PRO
                .choice()
                .when(simple("${header.agent.platform} == 'PRO'"))
                .bean("piTrackedObjectsSynchronizationService", "tryToUpdateAgentWithRelevantAdditionalProperties")
                .endChoice()
                .end()
                .setHeader("trackedObjectsSynchronizationFilter", simple("${body.trackedObjectsSynchronizationFilter}"))
                .setHeader("initialTrackedObjectSynchronizationFilter")
                .method("trackedObjectsSynchronizationService", "getCopyOfFilterIfItsNeeded")
                .setHeader("needToSynchronizePackages").method("cpiTrackedObjectsSynchronizationService", "checkIfItNeedsToSynchronizePackages(${body.synchronizedObjectTypes})")
                .setHeader("forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects", simple("${body.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects}"))
                .setHeader("forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects", simple("${body.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects}"))
                .setHeader("skipSynchronizationOfProTransports", simple("${body.skipSynchronizationOfProTransports}"))
                .setHeader("checkMetadataOfAllExistentObjects", simple("${body.checkMetadataOfAllExistentObjects}"))
                .setHeader("synchronizeUsedSapRepositoryObjectsOnDemand", simple("${header.agent.deserializedAdditionalData.synchronizeUsedSapRepositoryObjectsOnDemand}"))
                .setHeader("synchronizeUsedSapRepositoryObjects", simple("${body.synchronizeUsedSapRepositoryObjects}"))
                .setHeader("synchronizeAllDependentSapObjectsRecursively", simple("${body.synchronizeAllDependentSapObjectsRecursively}"))
                .setHeader("dontUpdateCpiIFlowDistributionConfigurationAutomatically", simple("${body.dontUpdateCpiIFlowDistributionConfigurationAutomatically}"))
                .setHeader("synchronizeOnlyIntegrationDirectoryObjects", simple("${body.synchronizeOnlyIntegrationDirectoryObjects}"))
                .bean("trackedObjectsSynchronizationService", "getObjectTypesForMainSynchronizationAlgorithm")
                .bean("trackedObjectsSynchronizationService", "clearObjectTypeLastChangeDateMapAndEnableSynchronizeIntegrationObjectsForciblyFlagIfNecessary")
                .setHeader("git").method("gitRepositoryManagementService", "initializeGitRepositoryIfNecessary")
                .log(LoggingLevel.INFO, log, "Starting synchronization of ${body} object types for agent ${header.agent.systemId}")
                // CTT objects synchronization
                .setHeader("synchronizationStage", constant(CTT_OBJECTS_SYNCHRONIZATION))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .choice()
                .when(simple("${header.synchronizeUsedSapRepositoryObjectsOnDemand}"))
                .to("direct:proCttSapAndLinkedObjectsSynchronizationRoute")
                .bean("piTrackedObjectsSynchronizationService", "addPiAdditionalObjectTypes")
                .to("direct:proCttSapAndLinkedObjectsSynchronizationRoute")
                .otherwise()
                // For CPI
                .setHeader("packageNameToCpiArtifacts", this::initPackageNameToCpiArtifacts)
                .setHeader("artifactReferencesThatShouldBeSynchronized", this::initArtifactReferencesThatShouldBeSynchronized)
                .setHeader("tpmObjectReferencesThatShouldBeSynchronized", this::initTpmObjectReferencesThatShouldBeSynchronized)
                .setHeader("objectTypeToAlreadySynchronizedObjectNames", this::initObjectTypeToAlreadySynchronizedObjectNamesMap)
                .setHeader("integrationRuntimeArtifacts").method("cpiTrackedObjectsSynchronizationService", "loadIntegrationRuntimeArtifactsForCpiAgent")
                // For CPI and PRO
                .to("direct:commonCttObjectsSynchronizationRoute")
                .bean("piTrackedObjectsSynchronizationService", "addPiAdditionalObjectTypes")
                .to("direct:commonCttObjectsSynchronizationRoute")
                .endChoice()
                .end()
                // only for CPI
                .to("direct:synchronizeAdditionalCpiObjectsIfNeeded")
                .bean("piTrackedObjectsSynchronizationService", "initObjectNameLinksBetweenChannelsAndSystems")
                .bean("gitRepositoryManagementService", "updateSettingsIrtGradleFileInGitRepository")
                .bean("gitRepositoryManagementService", "pushChangesToGit")
                .bean("trackedObjectsSynchronizationService", "enrichSyncResult")
                .setHeader("synchronizationStage", constant(CHECKING_NOT_SYNCHRONIZED_SHARED_RESOURCES))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("notSynchronizedSharedResourcesHandler", "checkNotSynchronizedSharedResources")
                .setHeader("synchronizationStage", constant(CHECKING_NOT_SYNCHRONIZED_TRANSPORT_ITEMS))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("notSynchronizedTransportItemsHandler", "checkNotSynchronizedTransportItems")
                .choice()
                .when(simple("${header.agent.platform} == 'CPI'"))
                .setHeader("synchronizationStage", constant(UPDATING_CPI_ENDPOINTS))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("cpiEndpointSynchronizationService", "synchronizeCpiEndpoints")
                .endChoice()
                .end()
                // Linking
                .setHeader("synchronizationStage", constant(LINKING_CTT_OBJECTS))
                .setHeader("linkedTransportTrackedObjectIds", this::initLinkedTransportTrackedObjectIds)
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("trackedObjectsLinkingService", "buildLinksBetweenTrackedObjects")
                .bean("trackedObjectsLinkingService", "linkPiChildObjectsWithPayloads")
                .setHeader("synchronizationStage", constant(INTEGRATION_OBJECTS_SYNCHRONIZATION))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("integrationObjectsSynchronizationService", "synchronizeIntegrationObjects")
                .bean("integrationObjectsSynchronizationService", "enrichAgentModelWithDecentralAdapterEnginesIfNeeds")
                .bean("integrationObjectsSynchronizationService", "fillIntegrationObjectsAdditionalParameters")
                .bean("integrationObjectsSynchronizationService", "disableSynchronizeIntegrationObjectsForciblyFlag")
                // For PRO
                .choice()
                .when(simple("${header.agent.platform} == 'PRO'"))
                .setHeader("synchronizationStage", constant(PRO_AGREEMENTS_LINKING))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("integrationObjectsSynchronizationService", "agreementsLinking")
                .endChoice()
                // For CPI
                .when(simple("${header.agent.platform} == 'CPI'"))
                .setHeader("synchronizationStage", constant(UPDATING_DISTRIBUTION_CONFIGURATION))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("distributionConfigurationsHandler", "checkAndUpdateDistributionConfigurations")
                .endChoice()
                .end()
                .bean("newlySynchronizedPiFileTransportsHandler", "checkImportForNewlySynchronizedFileTransportsIfNeeds")
                .log(LoggingLevel.INFO, log, "Synchronization of ${body} object types for agent ${header.agent.id} completed.");

        // For CPI or API_HUB with needToSynchronizePackages true, the route calls itself once with
        // a single package type before handling the original body. Example: the body is a list of
        // types with the flag true. The flag is set false, the list is saved in cpiObjectTypes,
        // the body becomes PACKAGE, and the recursive call sees the flag false and skips straight
        // to the split. After it returns, the list is restored and split type by type. Clearing
        // the flag before recursing is what stops endless recursion. Each type has its own doTry,
        // so a failing type is recorded by processFailedSynchronizationByObjectType and the split
        // moves on to the next type.
        from("direct:commonCttObjectsSynchronizationRoute")
                .routeId("commonCttObjectsSynchronizationRoute")
                // Packages are synchronized first, then the remaining object types
                .choice()
                .when(simple("${header.agent.platform} == 'CPI' && ${header.needToSynchronizePackages} == true"))
                .setHeader("needToSynchronizePackages", constant(false))
                .setHeader("cpiObjectTypes", body())
                .setBody(constant(TrackedObjectType.PACKAGE))
                .to("direct:commonCttObjectsSynchronizationRoute")
                .setBody(simple("${header.cpiObjectTypes}"))
                .endChoice()
                .when(simple("${header.agent.platform} == 'API_HUB' && ${header.needToSynchronizePackages} == true"))
                .setHeader("needToSynchronizePackages", constant(false))
                .setHeader("cpiObjectTypes", body())
                .setBody(constant(TrackedObjectType.API_PACKAGE))
                .to("direct:commonCttObjectsSynchronizationRoute")
                .setBody(simple("${header.cpiObjectTypes}"))
                .endChoice()
                .end()
                .split(body()).synchronous(true).executorService("cttSyncObjectTypesPool")
                .doTry()
                .setHeader("objectType", body())
                .setHeader("registry").method(TrackedObjectType.class, "getRegistryTypeByObjectType")
                .log(LoggingLevel.INFO, log, "Starting synchronization of ${header.objectType} objects. Registry: ${header.registry.title}.")
                .setHeader("objectTypeSynchronizationContext").method(ObjectTypeSynchronizationContext.class, "createForType(${header.objectType},${header.agent},${header.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects},${header.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects})")
                .to("direct:prepareObjectsForSync")
                // Additional step for PACKAGE type only
                .choice()
                .when(simple("${header.objectType} == 'PACKAGE'"))
                .bean("cpiTrackedObjectTypeSynchronizationService", "getAllArtifactsFromPackages")
                .endChoice()
                .end()
                // Split prepared objects using the synchronization executor
                .choice()
                .when(simple("${body.size} > 0"))
                .log(LoggingLevel.INFO, log, "${body.size} ${header.objectType} objects were prepared for synchronization.")
                .split(body()).synchronous(true).executorService("cttSyncObjectsPool")
                .bean("trackedObjectVersionSynchronizationService", "syncObjectVersion")
                .end()
                .endChoice()
                .end()
                // Save result
                .bean("trackedObjectsSynchronizationService", "aggregateProcessedObjects")
                .bean("trackedObjectsSynchronizationService", "finishSynchronizationResultItems")
                .bean("trackedObjectsSynchronizationService", "mergeSynchronizationResultItemToSynchronizationResultSynchronized")
                .log(LoggingLevel.INFO, log, "Synchronization of ${header.objectType} objects is finished.")
                .endDoTry()
                .doCatch(Throwable.class)
                .log(LoggingLevel.WARN, log, "Synchronization of ${header.objectType} objects failed.")
                .setHeader("skipCleanupOfObjectsCache", constant(false))
                .bean("trackedObjectsSynchronizationService", "processFailedSynchronizationByObjectType")
                .end()
                .end();

        // Runs the common route repeatedly until
        // getObjectTypesWhichShouldBeSynchronizedAdditionally returns an empty list. Before each
        // pass, the packages flag is recomputed, because the previous pass through the common
        // route cleared it. The body is refetched at the end of each pass, so the loop ends only
        // when the service stops returning types. The route itself does not check the platform.
        from("direct:synchronizeAdditionalCpiObjectsIfNeeded")
                .routeId("synchronizeAdditionalObjectsIfNeeded")
                .bean("cpiTrackedObjectsSynchronizationService", "getObjectTypesWhichShouldBeSynchronizedAdditionally")
                // Repeat while there are object types to synchronize additionally
                .loopDoWhile(simple("${body.size} > 0"))
                .setHeader("needToSynchronizePackages").method("cpiTrackedObjectsSynchronizationService", "isItNeededToSynchronizePackages")
                .to("direct:commonCttObjectsSynchronizationRoute")
                .bean("cpiTrackedObjectsSynchronizationService", "getObjectTypesWhichShouldBeSynchronizedAdditionally")
                .end();

        // Retries prepareObjectsForSync twice, 2000 ms apart, which gives three attempts in total.
        // The clause does not mark the exception as handled, so after the last attempt the error
        // is logged and the exception is rethrown to the common route's per-type doCatch.
        from("direct:prepareObjectsForSync").routeId("prepareObjectsForSyncRoute")
                .onException(Exception.class)
                .maximumRedeliveries(2).redeliveryDelay(2000)
                .log(LoggingLevel.ERROR, log, "Couldn't process prepareObjectsForSync after 3 attempts")
                .end()
                .bean("trackedObjectTypeSynchronizationService", "prepareObjectsForSync");
    }

    /**
     * Supplies the linkedTransportTrackedObjectIds header when the linking stage begins. The
     * supplier is evaluated per exchange, so each run gets its own empty set and no ids carry over
     * between runs.
     */
    private Set<String> initLinkedTransportTrackedObjectIds() {
        return new HashSet<>();
    }

    /**
     * A concurrent key set, which accepts adds from several threads. The neighbouring HashSet and
     * HashMap suppliers return plain collections without that property.
     */
    private Set<ArtifactReference> initArtifactReferencesThatShouldBeSynchronized() {
        return ConcurrentHashMap.newKeySet();
    }

    /**
     * Also a concurrent key set, created empty for each run in the CPI branch.
     */
    private Set<TpmObjectReference> initTpmObjectReferencesThatShouldBeSynchronized() {
        return ConcurrentHashMap.newKeySet();
    }

    /**
     * An empty plain map keyed by package name, created once per exchange in the CPI branch.
     */
    private Map<String, List<CpiArtifact>> initPackageNameToCpiArtifacts() {
        return new HashMap<>();
    }

    /**
     * Pre-creates an empty name set for PACKAGE, for every CPI external-resource type and for
     * every cloud TPM and partner-directory parameter type, so that lookups for those keys find a
     * set instead of null.
     */
    private Map<TrackedObjectType, Set<String>> initObjectTypeToAlreadySynchronizedObjectNamesMap() {
        // The outer map is concurrent, while each value is a plain HashSet.
        Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap = new ConcurrentHashMap<>();
        objectTypeToAlreadySynchronizedObjectNamesMap.put(
                TrackedObjectType.PACKAGE,
                new HashSet<>()
        );
        for (TrackedObjectType objectType : TrackedObjectType.getCpiExternalResourcesTypes()) {
            objectTypeToAlreadySynchronizedObjectNamesMap.put(
                    objectType,
                    new HashSet<>()
            );
        }
        // If a type also appears in the external-resource group or is PACKAGE, this put replaces
        // that entry with another empty set. Nothing is lost, because every set is still empty at
        // this point.
        for (TrackedObjectType objectType : TrackedObjectType.getCloudTpmAndPartnerDirectoryWithStringAndBinaryParameterObjectTypes()) {
            objectTypeToAlreadySynchronizedObjectNamesMap.put(
                    objectType,
                    new HashSet<>()
            );
        }
        // Returns a map whose keys are the union of the three groups, each mapped to an empty set.
        return objectTypeToAlreadySynchronizedObjectNamesMap;
    }

}
