/*
 * Carries a migration through its post-synchronization and post-processing stages. Three public
 * builders each take a process id, load the matching context from MigrationProcessManager, move it
 * to the POST_SYNCHRONIZATION stage and produce a CttSynchronizationRequest. That request limits
 * synchronization to the migrated package, iflows and related objects, and its finished-event
 * headers carry a MigrationPostProcessingData plus a seda destination. Once synchronization ends,
 * fetchMigrationPostProcessingDataFromSynchronizationEvent takes that data back out of the event.
 * The post-processing methods then use it to update iflow data, test configurations, iflow chains,
 * B2B migration items and shared resources. Stage and progress changes are written to the shared
 * process contexts held by the manager, so a context must still exist for the process id at each
 * step.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiObjectServiceFacade;
import com.garravan.irt.common.facade.IFlowChainServiceFacade;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.facade.SharedResourceManagementServiceFacade;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.request.B2BMigrationPostProcessingData;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationPostProcessingData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.AgreementKey;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor
@Service
public class MigrationPostProcessingService {

    /**
     * Used only to insert or update iflow chain integration objects.
     */
    private final IntegrationObjectDao integrationObjectDao;
    /**
     * Stores the CPI data rows, including the serialized additional data that the enrich and
     * update methods fill in.
     */
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    /**
     * Saves test configurations, for both single iflows and iflow chains.
     */
    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;
    /**
     * Loads the PI integration object by id and resolves iflow and B2B scenario integration
     * objects by criteria.
     */
    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Loads the operation mapping by id and runs the criteria searches for iflow tracked objects
     * and shared resources.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Reads and writes B2BMigrationItem rows; lookups go by operation mapping group id and agent
     * id.
     */
    private final B2BMigrationItemDao b2bMigrationItemDao;
    /**
     * Resolves the preferred version of an agreement and lists first-level or all child objects of
     * a tracked object.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;
    /**
     * Annotates iflow resource children with shared-resource information before
     * postProcessSharedResources inspects getSharedResourceId.
     */
    private final CpiObjectServiceFacade cpiObjectServiceFacade;

    /**
     * Used only to set the source PI tracked object id on an existing shared resource group.
     */
    private final SharedResourceManagementServiceFacade sharedResourceManagementServiceFacade;
    private final IFlowChainServiceFacade iflowChainServiceFacade;

    /**
     * Holds the process contexts keyed by process id. Stage and progress changes made here go to
     * those shared context objects.
     */
    private final MigrationProcessManager migrationProcessManager;

    /**
     * Sends shared-resource requests synchronously to a Camel direct endpoint.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Builds the synchronization request for a regular migration. It maps every iflow migration
     * result to an IFlowData and chooses the registries from the profile of the whole migration.
     * It passes the context's extra Partner Directory object names as filter entries. The B2B
     * argument is null, so no agreement is added to the filter and B2B post-processing returns
     * early.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequestForMigrationProcessContext(
        @Header(value = "processId") String processId
    ) {
        log.debug("#preparePostSynchronizationRequestForMigrationProcessContext: processId = {}", processId);

        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        // The stage is set before the request is built, so the context reports
        // post-synchronization while the synchronization runs.
        migrationProcessContext.setStage(MigrationProcessStage.POST_SYNCHRONIZATION);
        MigrationRequest migrationRequest = migrationProcessContext.getMigrationRequest();
        MigrationCheckRequest migrationCheckRequest = migrationProcessContext.getMigrationCheckRequest();

        // Each IFlowData combines the iflow's own migration options (profile, sender name and
        // qualifier) with the graph-to-BPMN results: receiver info to element id map, the
        // scheduler request-reply message flow id and the element after it. Later steps read only
        // these values, not the context.
        List<MigrationPostProcessingData.IFlowData> iflowDataList = migrationProcessContext.getIflowMigrationResults().stream()
            .map(iFlowMigrationResult -> new MigrationPostProcessingData.IFlowData(
                iFlowMigrationResult.getIflowMigrationData().getIflowTechnicalName(),
                iFlowMigrationResult.getIflowMigrationData().getMigrationOptions().getProfileType(),
                iFlowMigrationResult.getGraphToBpmnConversionResult().getPiReceiverInfoToIFlowElementId(),
                iFlowMigrationResult.getGraphToBpmnConversionResult().getMessageFlowIdOfRequestReplyRelatedToScheduler(),
                iFlowMigrationResult.getGraphToBpmnConversionResult().getIflowElementIdAfterRequestReplyRelatedToScheduler(),
                iFlowMigrationResult.getIflowMigrationData().getMigrationOptions().getSenderName(),
                iFlowMigrationResult.getIflowMigrationData().getMigrationOptions().getSenderQualifier()
            ))
            .collect(Collectors.toList());

        // A LinkedHashSet keeps CLOUD_INTEGRATION first. For example, profile PIPELINE_ALL gives
        // [CLOUD_INTEGRATION, PARTNER_DIRECTORY], and any other profile gives [CLOUD_INTEGRATION].
        Set<RegistryType> registryTypes = new LinkedHashSet<>();
        registryTypes.add(RegistryType.CLOUD_INTEGRATION);
        // The profile comes from the check request's overall options, not from any single iflow.
        if (ProfileType.PIPELINE_ALL.equals(migrationCheckRequest.getMigrationOptions().getProfileType())) {
            registryTypes.add(RegistryType.PARTNER_DIRECTORY);
        }

        // These type-to-names entries are added to the synchronization filter as extra tracked
        // object names.
        Map<TrackedObjectType, List<String>> typeToPartnerDirectoryObjectsForSynchronization =
            migrationProcessContext.getTypeToPartnerDirectoryObjectsForSynchronization();

        // A non-null PI integration object id is what later lets
        // postProcessIFlowIntegrationObjectAfterMigration go past its early return.
        return preparePostSynchronizationRequest(
            processId,
            migrationProcessContext.getPiIntegrationObjectId(),
            migrationCheckRequest.getIflowTechnicalNamePrefix(),
            migrationCheckRequest.getIflowDisplayedNamePrefix(),
            migrationCheckRequest.getMigrationOptions(),
            migrationRequest.getCpiAgentId(),
            migrationRequest.getPackageName(),
            iflowDataList,
            migrationProcessContext.getCpiResources(),
            registryTypes,
            typeToPartnerDirectoryObjectsForSynchronization,
            migrationRequest.getCurrentUserName(),
            migrationProcessContext.getMigratedAt(),
            null
        );
    }

    /**
     * Builds the request for an operation mapping migration. The single iflow comes from the
     * context's tracked object, whose name and displayed name are passed as the prefixes. A null
     * PI integration object id and null options, user and date mean that iflow post-processing
     * only logs progress and then returns.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequestForOperationMappingMigrationProcessContext(
        @Header(value = "processId") String processId
    ) {
        log.debug("#preparePostSynchronizationRequestForOperationMappingMigrationProcessContext: processId = {}", processId);

        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext =
            migrationProcessManager.getOperationMappingMigrationProcessContext(processId);
        operationMappingMigrationProcessContext.setStage(MigrationProcessStage.POST_SYNCHRONIZATION);

        // Supplies the agent, the package technical name from its deserialized additional data,
        // and the only iflow name in the filter.
        TrackedObject iflowTrackedObject = operationMappingMigrationProcessContext.getIflowTrackedObject();

        // The empty EnumMap adds no extra filter names, and only the CLOUD_INTEGRATION registry is
        // requested.
        return preparePostSynchronizationRequest(
            processId,
            null,
            iflowTrackedObject.getName(),
            iflowTrackedObject.getDisplayedName(),
            null,
            iflowTrackedObject.getAgentId(),
            iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName(),
            Collections.singletonList(new MigrationPostProcessingData.IFlowData(iflowTrackedObject.getName())),
            operationMappingMigrationProcessContext.getCpiResources(),
            Set.of(RegistryType.CLOUD_INTEGRATION),
            new EnumMap<>(TrackedObjectType.class),
            null,
            null,
            null
        );
    }

    /**
     * Builds the request for a B2B migration, which also runs on an
     * OperationMappingMigrationProcessContext. It packs the operation mapping id, agent, iflow,
     * process direct URL, agreement key, scenario name and B2B request data into
     * B2BMigrationPostProcessingData. postProcessB2BMigrationItemsAfterMigration later relies on
     * that data.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequestForB2BMigrationProcessContext(@Header(value = "processId") String processId) {
        log.debug("#preparePostSynchronizationRequestForB2BMigrationProcessContext: processId = {}", processId);

        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext =
            migrationProcessManager.getOperationMappingMigrationProcessContext(processId);
        operationMappingMigrationProcessContext.setStage(MigrationProcessStage.POST_SYNCHRONIZATION);

        OperationMappingMigrationRequest operationMappingMigrationRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationRequest();
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest =
            operationMappingMigrationProcessContext.getOperationMappingMigrationCheckRequest();
        // Read from the check request; it decides whether any iflow is synchronized and is stored
        // on the migration item later.
        B2BMigrationRequestData b2bMigrationRequestData = operationMappingMigrationCheckRequest.getB2bMigrationRequestData();

        String iflowName = operationMappingMigrationRequest.getIflowName();

        // This bundle is the only B2B information that reaches post-processing, because it rides
        // inside MigrationPostProcessingData in the event headers.
        B2BMigrationPostProcessingData b2bMigrationPostProcessingData = new B2BMigrationPostProcessingData(
            operationMappingMigrationCheckRequest.getOperationMappingId(),
            operationMappingMigrationRequest.getCpiAgentId(),
            operationMappingMigrationRequest.getIflowName(),
            operationMappingMigrationRequest.getIflowProcessDirectUrl(),
            operationMappingMigrationProcessContext.getAgreementKey(),
            operationMappingMigrationRequest.getB2bScenarioName(),
            b2bMigrationRequestData
        );

        // With generic mapping the iflow list is empty. The filter then gets no CPI_IFLOW names,
        // and postProcessSharedResources loops over nothing.
        List<MigrationPostProcessingData.IFlowData> iFlowData = b2bMigrationRequestData.isUseGenericMapping()
            ? Collections.emptyList()
            : Collections.singletonList(new MigrationPostProcessingData.IFlowData(iflowName));

        // The iflow name is used for both prefixes. CLOUD_TPM is always requested here, and
        // PARTNER_DIRECTORY is added only when agreement activation is enabled. migratedAt is the
        // current time, because this context supplies no migration date.
        return preparePostSynchronizationRequest(
            processId,
            null,
            iflowName,
            iflowName,
            null,
            operationMappingMigrationRequest.getCpiAgentId(),
            operationMappingMigrationRequest.getPackageTechnicalName(),
            iFlowData,
            operationMappingMigrationProcessContext.getCpiResources(),
            operationMappingMigrationProcessContext.isEnableActivateAgreement()
                ? Set.of(RegistryType.CLOUD_INTEGRATION, RegistryType.CLOUD_TPM, RegistryType.PARTNER_DIRECTORY)
                : Set.of(RegistryType.CLOUD_INTEGRATION, RegistryType.CLOUD_TPM),
            new EnumMap<>(TrackedObjectType.class),
            operationMappingMigrationRequest.getCurrentUserName(),
            new Date(),
            b2bMigrationPostProcessingData
        );
    }

    /**
     * Shared builder behind the three public variants. It creates the request from the registry
     * set and sets the agent. It then puts two finished-event headers on it, the destination
     * endpoint and the post-processing data, and attaches a filter naming the package, each iflow,
     * every extra name and, for B2B, the agreement. The registry set and filter map must be
     * non-null, because both are iterated or passed on directly.
     */
    private CttSynchronizationRequest preparePostSynchronizationRequest(
        String processId,
        String piIntegrationObjectId,
        String iflowTechnicalNamePrefix,
        String iflowDisplayedNamePrefix,
        MigrationOptions migrationOptions,
        String cpiAgentId,
        String packageTechnicalName,
        List<MigrationPostProcessingData.IFlowData> iflowDataList,
        List<CpiResource> cpiResources,
        Set<RegistryType> registryTypes,
        Map<TrackedObjectType, List<String>> trackedObjectTypeToTrackedObjectNamesFilter,
        String migratedBy,
        Date migratedAt,
        B2BMigrationPostProcessingData b2bMigrationPostProcessingData
    ) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createCpiRequestByRegistryFilter(
            registryTypes
        );
        synchronizationRequest.setAgentId(cpiAgentId);
        // The DESTINATION header names the seda endpoint that should receive the finished event.
        // purgeWhenStopping=true is the Camel seda option that discards queued messages when the
        // endpoint stops.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
            "seda:migrationPostProcessing?purgeWhenStopping=true"
        );

        // Everything the post-processing steps read later has to be in this object, because it
        // travels through the synchronization only as an event header.
        MigrationPostProcessingData migrationPostProcessingData = new MigrationPostProcessingData(
            processId,
            piIntegrationObjectId,
            cpiAgentId,
            iflowDataList,
            cpiResources,
            iflowTechnicalNamePrefix,
            iflowDisplayedNamePrefix,
            migrationOptions,
            migratedBy,
            migratedAt,
            b2bMigrationPostProcessingData
        );
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.MIGRATION_POST_PROCESSING_DATA.name(),
            migrationPostProcessingData
        );

        // Limits synchronization to the named objects. For example, package "pkg", iflows "A" and
        // "B" and agreement "ag1" give PACKAGE pkg, CPI_IFLOW A, CPI_IFLOW B and CLOUD_AGREEMENT
        // ag1.
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForPrevSystem =
            new CpiTrackedObjectsSynchronizationFilter();
        cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(packageTechnicalName, TrackedObjectType.PACKAGE);
        // An empty iflow list, as in the generic-mapping case, adds no iflow names.
        for (MigrationPostProcessingData.IFlowData iFlowData : iflowDataList) {
            cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(
                iFlowData.getIflowTechnicalName(),
                TrackedObjectType.CPI_IFLOW
            );
        }

        // Map entries with empty name lists add nothing.
        for (Map.Entry<TrackedObjectType, List<String>> entry : trackedObjectTypeToTrackedObjectNamesFilter.entrySet()) {
            for (String trackedObjectName : entry.getValue()) {
                cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(trackedObjectName, entry.getKey());
            }
        }

        // Added only when B2B data with an agreement key exists. The agreement id, not its name,
        // serves as the tracked object name, matching the lookup in
        // postProcessB2BMigrationItemsAfterMigration.
        if (b2bMigrationPostProcessingData != null && b2bMigrationPostProcessingData.getAgreementKey() != null) {
            cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(
                b2bMigrationPostProcessingData.getAgreementKey().agreementId(),
                TrackedObjectType.CLOUD_AGREEMENT
            );
        }

        synchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilterForPrevSystem);

        return synchronizationRequest;
    }

    /**
     * Recovers the data stored under MIGRATION_POST_PROCESSING_DATA by
     * preparePostSynchronizationRequest. The cast throws ClassCastException if that header holds
     * another type.
     */
    public MigrationPostProcessingData fetchMigrationPostProcessingDataFromSynchronizationEvent(
        @Body SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug(
            "#fetchMigrationPostProcessingDataFromSynchronizationEvent(SynchronizationFinishedEvent synchronizationFinishedEvent): {}",
            synchronizationFinishedEvent
        );

        return (MigrationPostProcessingData) synchronizationFinishedEvent
            .getEventHeaders()
            .get(SynchronizationFinishedEvent.EventHeader.MIGRATION_POST_PROCESSING_DATA.name());
    }

    /**
     * Under Spring's default rules, an unchecked exception thrown here rolls back every write made
     * inside this transaction. That includes writes made by earlier iflows of the loop before a
     * later lookup fails. Regular migrations update per-iflow data and test configurations, or,
     * for PIPELINE_ALL, build one iflow chain per inbound iflow. Other migrations only log
     * progress.
     */
    @Transactional
    public void postProcessIFlowIntegrationObjectAfterMigration(
        @Body MigrationPostProcessingData migrationPostProcessingData,
        @Header(value = "organizationId") String organizationId
    ) {
        log.debug(
            "#postProcessIFlowIntegrationObjectAfterMigration(MigrationPostProcessingData migrationPostProcessingData, String organizationId): {}, {}",
            migrationPostProcessingData,
            organizationId
        );
        // Fixed to false and passed to every DAO and search call below.
        boolean batchMode = false;

        // The abstract context lets regular, operation mapping and B2B processes share this entry
        // point.
        MigrationProcessAbstractContext migrationProcessAbstractContext = migrationProcessManager
            .getMigrationProcessAbstractContext(migrationPostProcessingData.getProcessId());
        migrationProcessAbstractContext.setStage(MigrationProcessStage.MIGRATION_POST_PROCESSING.name());
        List<MigrationPostProcessingData.IFlowData> iflowDataList = migrationPostProcessingData.getIflowDataList();
        // A B2B-mode operation mapping context logs a fixed message. All other contexts log a
        // message whose wording depends on how many iflows were synchronized.
        if (migrationProcessAbstractContext instanceof OperationMappingMigrationProcessContext operationMappingMigrationProcessContext &&
            operationMappingMigrationProcessContext.getOperationMappingMigrationCheckRequest().isB2bMode()) {
            migrationProcessAbstractContext.logProgress("Objects are synchronized in the Garravan tool");
        } else {
            migrationProcessAbstractContext.logProgress(getSynchronizationMessage(iflowDataList));
        }

        // Operation mapping and B2B requests are built with a null id, so they stop here. Only
        // regular migrations continue, which also means migrationOptions below is set.
        if (migrationPostProcessingData.getPiIntegrationObjectId() == null) {
            return;
        }

        MigrationOptions migrationOptions = migrationPostProcessingData.getMigrationOptions();
        // The PI object is the source of the ordering settings copied into each test
        // configuration.
        IntegrationObject proIntegrationObject =
            integrationObjectSearchService.getIntegrationObjectById(migrationPostProcessingData.getPiIntegrationObjectId(), organizationId, false);

        // senderIflows holds PIPELINE_INBOUND iflows, each of which heads its own chain.
        // chainedIFlows holds PIPELINE_OUTBOUND and PIPELINE_INBOUND_CONVERSION iflows and is
        // shared by all chains. Iflows with other profiles join neither list.
        List<SenderIflow> senderIflows = new ArrayList<>();
        List<CpiObjectShortInfo> chainedIFlows = new ArrayList<>();

        // Keyed by iflow technical name; a repeated name would overwrite the earlier entry.
        Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId = new HashMap<>();

        for (MigrationPostProcessingData.IFlowData iFlowData : migrationPostProcessingData.getIflowDataList()) {

            // Throws when zero or several non-deleted iflows match, which aborts the whole loop.
            IntegrationObject iflowIntegrationObject =
                findIflowIntegrationObjectByName(iFlowData.getIflowTechnicalName(), migrationPostProcessingData.getCpiAgentId(),
                    organizationId, false);

            if (ProfileType.PIPELINE_INBOUND.equals(iFlowData.getProfileType())) {

                // The chain sender name is built from this iflow's sender name and qualifier
                // together with the sender name from the overall options.
                senderIflows.add(
                    new SenderIflow(
                        iFlowData,
                        new CpiObjectShortInfo(iflowIntegrationObject),
                        MigrationUtils.buildChainSenderName(iFlowData.getSenderName(), iFlowData.getSenderQualifier(), migrationOptions.getSenderName())
                    )
                );

            } else if (ProfileType.PIPELINE_OUTBOUND.equals(iFlowData.getProfileType())
                || ProfileType.PIPELINE_INBOUND_CONVERSION.equals(iFlowData.getProfileType())) {
                chainedIFlows.add(new CpiObjectShortInfo(iflowIntegrationObject));
            }

            // Every iflow, whatever its profile, gets an entry here, so chains later see outbound
            // and unmatched iflows too.
            iflowTechnicalNameToPiReceiverInfoToMessageFlowId.put(iFlowData.getIflowTechnicalName(), iFlowData.getPiReceiverInfoToIFlowElementId());

            // For profiles other than PIPELINE_ALL, each iflow stores its own data and test
            // configuration. For PIPELINE_ALL the same details go into the chains built below.
            if (!ProfileType.PIPELINE_ALL.equals(migrationOptions.getProfileType())) {
                updateCpiIntegrationObjectDataForNotPipelineAllProfile(iflowIntegrationObject, migrationPostProcessingData, iFlowData, batchMode);
                updateTestConfigurationForNotPipelineAllProfile(proIntegrationObject, iflowIntegrationObject, iFlowData, batchMode);
            }

        }

        if (ProfileType.PIPELINE_ALL.equals(migrationOptions.getProfileType())) {

            // Without any inbound iflow, a single placeholder with null data and short info still
            // yields one chain, named only from the overall sender name.
            if (senderIflows.isEmpty()) {
                senderIflows.add(new SenderIflow(null, null, MigrationUtils.buildChainSenderName(null, null, migrationOptions.getSenderName())));
            }

            // One chain per sender iflow. For example, two inbound iflows and one outbound iflow
            // give two chains that both list the outbound iflow.
            for (SenderIflow senderIflow : senderIflows) {

                String chainSenderName = senderIflow.chainSenderName();

                // The names depend only on the prefixes, the chain sender name and the sender
                // interface. A repeated migration therefore finds the same chain and updates it
                // instead of creating a new one.
                String iflowChainTechnicalName =
                    MigrationUtils.buildIflowChainTechnicalName(migrationPostProcessingData.getIflowTechnicalNamePrefix(), chainSenderName, migrationOptions.getSenderInterface());

                String iflowChainDisplayedName =
                    MigrationUtils.buildIflowChainDisplayedName(migrationPostProcessingData.getIflowDisplayedNamePrefix(), chainSenderName, migrationOptions.getSenderInterface());

                // Each chain keeps the message flow ids of its own sender and of every non-sender
                // iflow, but not those of other senders.
                Map<String, Map<String, String>> chainIflowTechnicalNameToPiReceiverInfoToMessageFlowId =
                    filterMessageFlowIdsForChain(iflowTechnicalNameToPiReceiverInfoToMessageFlowId, senderIflow, senderIflows);

                IntegrationObject iflowChainIntegrationObject =
                    createOrUpdateIflowChain(iflowChainTechnicalName, iflowChainDisplayedName,
                        migrationPostProcessingData, chainIflowTechnicalNameToPiReceiverInfoToMessageFlowId,
                        senderIflow, chainedIFlows, organizationId, batchMode);

                // The chain's test configuration uses the same filtered map that was stored on the
                // chain.
                updateTestConfigurationForPipelineAllProfile(
                    proIntegrationObject, iflowChainIntegrationObject, chainIflowTechnicalNameToPiReceiverInfoToMessageFlowId, batchMode
                );
            }

        }

    }

    /**
     * Creates or refreshes the B2BMigrationItem for a B2B migration and stores its id in the
     * context. The item is matched on operation mapping group, agent, iflow object and B2B
     * scenario object. The agreement and scenario are resolved only when an agreement key and a
     * scenario name are present.
     */
    @Transactional
    public void postProcessB2BMigrationItemsAfterMigration(
        @Body MigrationPostProcessingData migrationPostProcessingData,
        @Header(value = "organizationId") String organizationId
    ) {
        log.debug(
            "#postProcessB2BMigrationItemsAfterMigration(MigrationPostProcessingData migrationPostProcessingData, String organizationId): {}, {}",
            migrationPostProcessingData,
            organizationId
        );
        boolean batchMode = false;

        B2BMigrationPostProcessingData b2bMigrationPostProcessingData = migrationPostProcessingData.getB2bMigrationPostProcessingData();
        // Regular and operation mapping migrations carry no B2B data and stop here.
        if (b2bMigrationPostProcessingData == null) {
            return;
        }
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = migrationProcessManager.getOperationMappingMigrationProcessContext(
            migrationPostProcessingData.getProcessId()
        );
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationCheckRequest();
        // Taken from the context, the same source that filled the agreement key in the B2B data at
        // preparation time.
        AgreementKey agreementKey = operationMappingMigrationProcessContext.getAgreementKey();

        TrackedObject operationMappingTrackedObject = trackedObjectDao.getById(b2bMigrationPostProcessingData.getOperationMappingId(), batchMode);
        IntegrationObject cpiIflowIntegrationObject = getCpiIflowIntegrationObject(b2bMigrationPostProcessingData, organizationId, batchMode);
        // Both stay null when there is no agreement key, or when no scenario matches.
        String agreementGroupId = null;
        String b2bScenarioIntegrationObjectId = null;
        if (agreementKey != null) {
            // The agreement id is used both as the tracked object name and as the external id,
            // together with the external version id.
            TrackedObject agreementTrackedObject = trackedObjectSearchService.getPreferredVersionOfObjectByNameOrExternalIdAndExternalVersionId(
                agreementKey.agreementId(),
                TrackedObjectType.CLOUD_AGREEMENT, b2bMigrationPostProcessingData.getCpiAgentId(),
                agreementKey.agreementId(), agreementKey.agreementVersionId(), organizationId);
            // A missing agreement means synchronization did not bring it in. The exception message
            // names the agreement, both ids and the agent.
            if (agreementTrackedObject == null) {
                throw new ApplicationException(
                    String.format(
                        "Can't find synchronized agreement tracked object for agreement '%s' (version group id '%s', version id '%s') and CPI agent '%s'.",
                        agreementKey.agreementName(),
                        agreementKey.agreementId(),
                        agreementKey.agreementVersionId(),
                        b2bMigrationPostProcessingData.getCpiAgentId()
                    )
                );
            }
            agreementGroupId = agreementTrackedObject.getGroupId();

            if (b2bMigrationPostProcessingData.getB2bScenarioName() != null) {

                List<TrackedObject> agreementChildren = trackedObjectSearchService.getChildObjects1stLevel(
                    agreementTrackedObject.getAgentId(), agreementTrackedObject.getId(), organizationId, batchMode
                );

                // Matches scenario children by displayed name, then resolves the integration
                // object by the child's technical name. If several children match, the last one's
                // id wins, because each match overwrites it.
                for (TrackedObject agreementChild : agreementChildren) {
                    if (agreementChild.getObjectType() == TrackedObjectType.CLOUD_B2B_SCENARIO &&
                        agreementChild.getDisplayedName().equals(b2bMigrationPostProcessingData.getB2bScenarioName())) {

                        IntegrationObject b2bScenarioIntegrationObject = getB2bScenarioIntegrationObject(
                            b2bMigrationPostProcessingData.getCpiAgentId(), agreementChild.getName(), organizationId, batchMode
                        );
                        b2bScenarioIntegrationObjectId = b2bScenarioIntegrationObject.getId();
                    }
                }
            }
        }

        // Returns the first item whose iflow object id and scenario object id equal these values;
        // two null scenario ids count as equal.
        B2BMigrationItem existingB2BMigrationItem = lookupExistingB2BMigrationItemsWithSameParameters(
            operationMappingTrackedObject, b2bMigrationPostProcessingData, cpiIflowIntegrationObject, b2bScenarioIntegrationObjectId
        );

        boolean existingB2bMigrationItemIsFound = existingB2BMigrationItem != null;
        B2BMigrationItem b2bMigrationItem = existingB2bMigrationItemIsFound ? existingB2BMigrationItem : new B2BMigrationItem();

        // Identifying fields are set only on new items. An existing item keeps its stored
        // agreement group id, which is not part of the match.
        if (!existingB2bMigrationItemIsFound) {
            b2bMigrationItem.setOrganizationId(organizationId);
            b2bMigrationItem.setOperationMappingGroupId(operationMappingTrackedObject.getGroupId());
            b2bMigrationItem.setCpiAgentId(b2bMigrationPostProcessingData.getCpiAgentId());
            b2bMigrationItem.setCpiIflowIntegrationObjectId(cpiIflowIntegrationObject.getId());
            b2bMigrationItem.setAgreementGroupId(agreementGroupId);
            b2bMigrationItem.setB2bScenarioIntegrationObjectId(b2bScenarioIntegrationObjectId);
        }
        // These fields are overwritten on every run, so the item reflects the latest migration.
        b2bMigrationItem.setIflowProcessDirectUrl(b2bMigrationPostProcessingData.getIflowProcessDirectUrl());
        b2bMigrationItem.setUseGenericMapping(b2bMigrationPostProcessingData.getB2bMigrationRequestData().isUseGenericMapping());
        b2bMigrationItem.setCreateGenericMapping(b2bMigrationPostProcessingData.getB2bMigrationRequestData().isCreateGenericMapping());
        b2bMigrationItem.setMigratedBy(migrationPostProcessingData.getMigratedBy());
        b2bMigrationItem.setMigratedAt(migrationPostProcessingData.getMigratedAt());
        // All changes to the deserialized additional data are made before serializeAdditionalData,
        // so that the serialized form includes them.
        b2bMigrationItem.getDeserializedAdditionalData().setB2bMigrationRequestData(b2bMigrationPostProcessingData.getB2bMigrationRequestData());
        // The CPI resources come from the check request, not from the post-processing data.
        b2bMigrationItem.getDeserializedAdditionalData().setCpiResources(operationMappingMigrationCheckRequest.getCpiResources());
        b2bMigrationItem.serializeAdditionalData();

        if (existingB2bMigrationItemIsFound) {
            b2bMigrationItemDao.update(b2bMigrationItem);
        } else {
            b2bMigrationItemDao.insert(b2bMigrationItem);
        }

        // Read after insert or update, so a new item supplies whatever id it holds once inserted.
        operationMappingMigrationProcessContext.setB2bMigrationItemId(b2bMigrationItem.getId());
    }

    /**
     * Not transactional: each shared-resource request already sent stays in effect even if a later
     * iflow fails. For each iflow it loads the tracked object and all its children and then
     * handles each resource child. Depending on its CpiResource mode, the resource is skipped when
     * local, used to create a new shared resource, linked to an existing one, and possibly has its
     * source PI object id updated.
     */
    public void postProcessSharedResources(
        @Body MigrationPostProcessingData migrationPostProcessingData,
        @Header(value = "organizationId") String organizationId
    ) {
        log.debug("#postProcessSharedResources(MigrationPostProcessingData migrationPostProcessingData): {}", migrationPostProcessingData);
        boolean batchMode = false;

        // Keyed by name and type; if two resources share a key, the later one replaces the
        // earlier.
        Map<CpiResource.Key, CpiResource> cpiResourceMap = new HashMap<>();
        for (CpiResource cpiResource : migrationPostProcessingData.getCpiResources()) {
            cpiResourceMap.put(cpiResource.getKey(), cpiResource);
        }

        for (MigrationPostProcessingData.IFlowData iFlowData : migrationPostProcessingData.getIflowDataList()) {
            // Throws unless exactly one alive actual CPI_IFLOW version matches the name and agent.
            TrackedObject iflowTrackedObject = searchIFlowTrackedObject(iFlowData.getIflowTechnicalName(), migrationPostProcessingData.getCpiAgentId(), organizationId, batchMode);
            iflowTrackedObject.setChildObjects(
                trackedObjectSearchService.getAllChildObjects(iflowTrackedObject.getId(), new HashSet<>(), organizationId, batchMode));
            // Must run before the loop, because the loop reads getSharedResourceId from each
            // child.
            cpiObjectServiceFacade.fillSharedResourceInformationForIFlowResources(iflowTrackedObject, organizationId);

            for (TrackedObject childObject : iflowTrackedObject.getChildObjects()) {
                // Children that are not CPI iflow resource types, such as non-resource objects,
                // are ignored.
                if (!TrackedObjectType.getCpiIFlowResourceTypes().contains(childObject.getObjectType())) {
                    continue;
                }

                // Removes everything up to and including the first slash. For example,
                // "flowA/script.groovy" becomes "script.groovy" and "a/b/c" becomes "b/c", while a
                // name with no slash stays unchanged.
                String resourceName = childObject.getName().replaceAll("[^/]*/(.*)", "$1");
                List<TrackedObject> sharedResources =
                    searchSharedResources(migrationPostProcessingData, resourceName, TrackedObject.getSharedObjectType(childObject.getObjectType()), organizationId, batchMode);
                // The key uses the stripped name and the child's own resource type, so it must
                // match how CpiResource keys were built.
                CpiResource cpiResource = cpiResourceMap.get(new CpiResource.Key(resourceName, childObject.getObjectType()));
                if (cpiResource == null) {
                    log.error("Can't find cpiResource for {}", resourceName);
                    continue;
                }

                // Local resources get no shared-resource handling at all.
                if (CpiResource.Mode.CREATE_AS_LOCAL_OBJECT.equals(cpiResource.getMode())) {
                    continue;
                }

                String sourcePiTrackedObjectId = (cpiResource.getSourcePiObject() != null) ? cpiResource.getSourcePiObject().getId() : null;

                // The flags set here apply to both the create and the link request.
                CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest = new CreateOrAddSharedResourceToIFlowRequest();
                createOrAddSharedResourceToIFlowRequest.setUseSharedPrefix(false);
                createOrAddSharedResourceToIFlowRequest.setDefineExtensionAutomatically(false);
                createOrAddSharedResourceToIFlowRequest.setIntegrationFlowId(iflowTrackedObject.getId());
                createOrAddSharedResourceToIFlowRequest.setResourceId(childObject.getId());
                createOrAddSharedResourceToIFlowRequest.setSourcePiTrackedObjectId(sourcePiTrackedObjectId);

                // No shared resource with this name and shared type exists yet, so a new one named
                // after the resource is created and the rest of this child's handling is skipped.
                if (CollectionUtils.isEmpty(sharedResources)) {
                    createOrAddSharedResourceToIFlowRequest.setNewResourceName(resourceName);
                    createOrAddSharedResourceToIFlowRequest.setCreateNewResource(true);

                    createOrAddSharedResource(createOrAddSharedResourceToIFlowRequest, migrationPostProcessingData.getCpiAgentId(), organizationId);
                    continue;
                }

                // If several shared resources match, only the first returned is used.
                TrackedObject sharedResource = sharedResources.get(0);

                // Links only children not already linked to a shared resource. Synchronization of
                // the shared resource is requested only in OVERWRITE_SHARED_ARTIFACT mode.
                if (childObject.getSharedResourceId() == null) {
                    createOrAddSharedResourceToIFlowRequest.setSharedResourceId(sharedResource.getId());
                    createOrAddSharedResourceToIFlowRequest.setAddToExistedResource(true);
                    createOrAddSharedResourceToIFlowRequest.setSynchronizeSharedResource(CpiResource.Mode.OVERWRITE_SHARED_ARTIFACT.equals(cpiResource.getMode()));

                    createOrAddSharedResource(createOrAddSharedResourceToIFlowRequest, migrationPostProcessingData.getCpiAgentId(), organizationId);
                }

                // This runs whether or not the child was just linked. Only
                // OVERWRITE_SHARED_ARTIFACT and MAP_FUNCTIONS_INDIVIDUALLY modes go on to update
                // the source id.
                if (!(CpiResource.Mode.OVERWRITE_SHARED_ARTIFACT.equals(cpiResource.getMode())
                    || CpiResource.Mode.MAP_FUNCTIONS_INDIVIDUALLY.equals(cpiResource.getMode()))
                ) {
                    continue;
                }
                // Skipped when the resource has no source PI object, because there is no id to
                // record.
                if (!(StringUtils.isNotEmpty(sourcePiTrackedObjectId))) {
                    continue;
                }

                // Updated by the shared resource's group id, not its own id.
                sharedResourceManagementServiceFacade.updateSourcePiTrackedObjectIdOfSharedResource(
                    sharedResource.getGroupId(), sourcePiTrackedObjectId, organizationId
                );
            }
        }
    }

    /**
     * Stores this iflow's migration details in its CPI data and then updates the row: source PI
     * object id, prefixes, profile, receiver map, scheduler ids, user and date. The source id is
     * added to the existing collection rather than replacing it.
     */
    private void updateCpiIntegrationObjectDataForNotPipelineAllProfile(
        IntegrationObject iflowIntegrationObject,
        MigrationPostProcessingData migrationPostProcessingData,
        MigrationPostProcessingData.IFlowData iFlowData,
        boolean batchMode
    ) {
        CpiIntegrationObjectData cpiIntegrationObjectData = iflowIntegrationObject.getCpiIntegrationObjectData();

        cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds().add(
            migrationPostProcessingData.getPiIntegrationObjectId()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData()
            .setIflowTechnicalNamePrefix(migrationPostProcessingData.getIflowTechnicalNamePrefix());
        cpiIntegrationObjectData.getDeserializedAdditionalData()
            .setIflowDisplayedNamePrefix(migrationPostProcessingData.getIflowDisplayedNamePrefix());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMigrationProfileType(
            iFlowData.getProfileType().name()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData().setPiReceiverInfoToMessageFlowId(iFlowData.getPiReceiverInfoToIFlowElementId());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMessageFlowIdOfRequestReplyRelatedToScheduler(
            iFlowData.getMessageFlowIdOfRequestReplyRelatedToScheduler()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData().setIflowElementIdAfterRequestReplyRelatedToScheduler(
            iFlowData.getIflowElementIdAfterRequestReplyRelatedToScheduler()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMigratedBy(migrationPostProcessingData.getMigratedBy());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMigratedAt(migrationPostProcessingData.getMigratedAt());
        // Serialization comes after all setters, so the update writes the serialized form that
        // includes them.
        cpiIntegrationObjectData.serializeAdditionalData();

        cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);
    }

    /**
     * Makes the iflow's test run include only the steps named by its receiver-info element ids.
     * For example, {r1→E1, r2→E1, r3→E2} gives the filter {E1, E2}. An iflow without a test
     * configuration gets a new one.
     */
    private void updateTestConfigurationForNotPipelineAllProfile(
        IntegrationObject proIntegrationObject, IntegrationObject iflowIntegrationObject,
        MigrationPostProcessingData.IFlowData iFlowData, boolean batchMode
    ) {
        IntegrationObject.TestConfiguration testConfiguration = iflowIntegrationObject.getTestConfiguration();
        if (testConfiguration == null) {
            testConfiguration = new IntegrationObject.TestConfiguration();
        }

        testConfiguration.setRunStepsSelectionStrategy(RunStepsSelectionStrategy.INCLUDE_RUN_STEPS);
        testConfiguration.setRunStepsFilter(
            new HashSet<>(iFlowData.getPiReceiverInfoToIFlowElementId().values())
        );

        // Ordering settings, the "*" ignore expression and the mock-data flag are applied only
        // when the PI object has a test configuration.
        if (proIntegrationObject.getTestConfiguration() != null) {
            testConfiguration.setOrderExpressions(proIntegrationObject.getTestConfiguration().getOrderExpressions());
            testConfiguration.setUseAlphaNumericOrderNumber(proIntegrationObject.getTestConfiguration().isUseAlphaNumericOrderNumber());
            testConfiguration.setMessagePropertiesIgnoreExpressions("*");
            // Mock data is turned on exactly when the iflow has a scheduler-related request-reply
            // message flow id.
            testConfiguration.setTestWithMockData(iFlowData.getMessageFlowIdOfRequestReplyRelatedToScheduler() != null);
        }

        integrationObjectServiceFacade.saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(
            iflowIntegrationObject, testConfiguration, batchMode
        );
    }

    /**
     * Looks up the chain by technical name and agent. If none exists, it builds, enriches and
     * inserts the CPI data and then the integration object. Otherwise it updates the existing
     * chain with the same sender, chained iflows and message flow map. In both cases it returns
     * the stored chain object.
     */
    private IntegrationObject createOrUpdateIflowChain(
        String iflowChainTechnicalName, String iflowChainDisplayedName, MigrationPostProcessingData migrationPostProcessingData,
        Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
        SenderIflow senderIflow, List<CpiObjectShortInfo> chainedIFlows,
        String organizationId, boolean batchMode
    ) {
        IntegrationObject iflowChainIntegrationObject =
            iflowChainServiceFacade.getIflowChainIntegrationObject(
                iflowChainTechnicalName, migrationPostProcessingData.getCpiAgentId(), organizationId, batchMode
            );

        if (iflowChainIntegrationObject == null) {
            iflowChainIntegrationObject =
                iflowChainServiceFacade.buildIflowChain(
                    iflowChainTechnicalName, iflowChainDisplayedName, null,
                    migrationPostProcessingData.getMigratedBy(), migrationPostProcessingData.getCpiAgentId(), organizationId
                );

            enrichIflowChainObjectData(
                iflowChainIntegrationObject.getCpiIntegrationObjectData(),
                migrationPostProcessingData,
                iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
                senderIflow.data(),
                senderIflow.shortInfo(),
                chainedIFlows
            );

            // The CPI data row is inserted before the integration object that carries it.
            cpiIntegrationObjectDataDao.insert(iflowChainIntegrationObject.getCpiIntegrationObjectData(), batchMode);
            integrationObjectDao.insert(iflowChainIntegrationObject, batchMode);
        } else {
            updateIflowChain(
                iflowChainIntegrationObject,
                migrationPostProcessingData,
                iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
                senderIflow.data(),
                senderIflow.shortInfo(),
                chainedIFlows,
                batchMode
            );
        }

        return iflowChainIntegrationObject;
    }

    /**
     * Copies the full map and removes the entries of every other sender iflow. For example,
     * senders S1 and S2 with outbound O1 give S1's chain {S1, O1}. The input map is left
     * unchanged.
     */
    private Map<String, Map<String, String>> filterMessageFlowIdsForChain(
        Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
        SenderIflow chainSenderIflow,
        List<SenderIflow> allSenderIflows
    ) {
        Map<String, Map<String, String>> chainIflowTechnicalNameToPiReceiverInfoToMessageFlowId =
            new HashMap<>(iflowTechnicalNameToPiReceiverInfoToMessageFlowId);

        for (SenderIflow otherSenderIflow : allSenderIflows) {
            // The comparison is by reference against the same list's elements; the null-data
            // placeholder has nothing to remove.
            if (otherSenderIflow != chainSenderIflow && otherSenderIflow.data() != null) {
                chainIflowTechnicalNameToPiReceiverInfoToMessageFlowId.remove(otherSenderIflow.data().getIflowTechnicalName());
            }
        }

        return chainIflowTechnicalNameToPiReceiverInfoToMessageFlowId;
    }

    /**
     * Refreshes an existing chain. It sets the modification date and user, re-enriches the
     * additional data, and writes the CPI data and then the integration object. The same Date
     * serves as both the modification date and the last synchronization date.
     */
    private void updateIflowChain(
        IntegrationObject iflowChainIntegrationObject,
        MigrationPostProcessingData migrationPostProcessingData,
        Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
        MigrationPostProcessingData.IFlowData senderIflowData,
        CpiObjectShortInfo senderIFlow,
        List<CpiObjectShortInfo> chainedIFlows,
        boolean batchMode
    ) {

        Date modificationDate = new Date();
        CpiIntegrationObjectData chainedCpiIntegrationObjectData = iflowChainIntegrationObject.getCpiIntegrationObjectData();
        chainedCpiIntegrationObjectData.setModificationDate(modificationDate);
        chainedCpiIntegrationObjectData.setModifiedBy(migrationPostProcessingData.getMigratedBy());

        enrichIflowChainObjectData(
            chainedCpiIntegrationObjectData,
            migrationPostProcessingData,
            iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
            senderIflowData,
            senderIFlow,
            chainedIFlows
        );

        chainedCpiIntegrationObjectData.serializeAdditionalData();
        iflowChainIntegrationObject.setLastSynchronizationDate(modificationDate);
        cpiIntegrationObjectDataDao.update(chainedCpiIntegrationObjectData, batchMode);
        integrationObjectDao.update(iflowChainIntegrationObject, batchMode);
    }

    /**
     * Overwrites the chain's additional data with this migration's sender, its chained iflow list,
     * its message flow map, the PIPELINE_ALL profile and the vendor marker. It then serializes the
     * data. The scheduler fields are set only when sender data exists, so on an update with the
     * placeholder sender they keep their previous values.
     */
    private void enrichIflowChainObjectData(
        CpiIntegrationObjectData iflowChainObjectData,
        MigrationPostProcessingData migrationPostProcessingData,
        Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
        MigrationPostProcessingData.IFlowData senderIflowData,
        CpiObjectShortInfo senderIFlow,
        List<CpiObjectShortInfo> chainedIFlows
    ) {
        iflowChainObjectData.getDeserializedAdditionalData().setMigrationVendor(MigrationVendor.GARRAVAN);
        iflowChainObjectData.getDeserializedAdditionalData().setSenderIFlow(senderIFlow);
        // The same list instance, holding every outbound and conversion iflow, is given to every
        // chain.
        iflowChainObjectData.getDeserializedAdditionalData().setChainedIFlows(chainedIFlows);

        // Added to the existing collection, as for single iflows.
        iflowChainObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds().add(
            migrationPostProcessingData.getPiIntegrationObjectId()
        );
        iflowChainObjectData.getDeserializedAdditionalData()
            .setIflowTechnicalNamePrefix(migrationPostProcessingData.getIflowTechnicalNamePrefix());
        iflowChainObjectData.getDeserializedAdditionalData()
            .setIflowDisplayedNamePrefix(migrationPostProcessingData.getIflowDisplayedNamePrefix());
        iflowChainObjectData.getDeserializedAdditionalData().setMigrationProfileType(
            ProfileType.PIPELINE_ALL.name()
        );
        iflowChainObjectData.getDeserializedAdditionalData()
            .setIflowTechnicalNameToPiReceiverInfoToMessageFlowId(iflowTechnicalNameToPiReceiverInfoToMessageFlowId);
        if (senderIflowData != null) {
            iflowChainObjectData.getDeserializedAdditionalData()
                .setMessageFlowIdOfRequestReplyRelatedToScheduler(senderIflowData.getMessageFlowIdOfRequestReplyRelatedToScheduler());
            iflowChainObjectData.getDeserializedAdditionalData()
                .setIflowElementIdAfterRequestReplyRelatedToScheduler(senderIflowData.getIflowElementIdAfterRequestReplyRelatedToScheduler());
        }
        iflowChainObjectData.getDeserializedAdditionalData().setMigratedBy(migrationPostProcessingData.getMigratedBy());
        iflowChainObjectData.getDeserializedAdditionalData().setMigratedAt(migrationPostProcessingData.getMigratedAt());
        iflowChainObjectData.serializeAdditionalData();
    }

    /**
     * Builds an include filter holding one entry per message flow id, in the form
     * "messageFlowId||iflowTechnicalName". For example, {"A": {r1→"MF1"}} gives "MF1||A". Equal
     * entries collapse in the set. Unlike the single-iflow variant, no mock-data flag is set.
     */
    private void updateTestConfigurationForPipelineAllProfile(
        IntegrationObject proIntegrationObject, IntegrationObject iflowChainIntegrationObject,
        Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId, boolean batchMode
    ) {

        IntegrationObject.TestConfiguration testConfiguration = iflowChainIntegrationObject.getTestConfiguration();
        if (testConfiguration == null) {
            testConfiguration = new IntegrationObject.TestConfiguration();
        }

        Set<String> runStepsFilter = new HashSet<>();

        for (Map.Entry<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowIdEntry : iflowTechnicalNameToPiReceiverInfoToMessageFlowId.entrySet()) {
            String iflowTechnicalName = iflowTechnicalNameToPiReceiverInfoToMessageFlowIdEntry.getKey();

            Map<String, String> piReceiverInfoToMessageFlowId = iflowTechnicalNameToPiReceiverInfoToMessageFlowIdEntry.getValue();
            for (Map.Entry<String, String> piReceiverInfoToMessageFlowIdEntry : piReceiverInfoToMessageFlowId.entrySet()) {

                String messageFlowId = piReceiverInfoToMessageFlowIdEntry.getValue();

                // The middle field of the format is always empty.
                runStepsFilter.add(
                    String.format("%s|%s|%s", messageFlowId, "", iflowTechnicalName)
                );

            }
        }

        testConfiguration.setRunStepsSelectionStrategy(RunStepsSelectionStrategy.INCLUDE_RUN_STEPS);
        testConfiguration.setRunStepsFilter(runStepsFilter);

        // As for single iflows, ordering and the "*" ignore expression are copied only when the PI
        // object has a test configuration.
        if (proIntegrationObject.getTestConfiguration() != null) {
            testConfiguration.setOrderExpressions(proIntegrationObject.getTestConfiguration().getOrderExpressions());
            testConfiguration.setUseAlphaNumericOrderNumber(proIntegrationObject.getTestConfiguration().isUseAlphaNumericOrderNumber());
            testConfiguration.setMessagePropertiesIgnoreExpressions("*");
        }

        integrationObjectServiceFacade.saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(
            iflowChainIntegrationObject, testConfiguration, batchMode
        );
    }

    /**
     * Finds the alive actual version of the CPI_IFLOW tracked object with this name on the agent.
     * It throws an ApplicationException when none, or more than one, is found.
     */
    private TrackedObject searchIFlowTrackedObject(String iflowTechnicalName, String cpiAgentId, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(cpiAgentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(iflowTechnicalName));
        trackedObjectSearchCriteria.useAliveActualVersion();

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationException(
                String.format(
                    "Can't find tracked object by agentId '%s' and name '%s'",
                    cpiAgentId,
                    iflowTechnicalName
                )
            );
        }
        if (CollectionUtils.size(trackedObjects) > 1) {
            throw new ApplicationException(
                String.format(
                    "Found %d non-deleted latest tracked objects with agentId '%s' and name '%s' which is unexpected",
                    CollectionUtils.size(trackedObjects),
                    cpiAgentId,
                    iflowTechnicalName
                )
            );
        }
        return trackedObjects.get(0);
    }

    /**
     * Finds the one non-deleted integration object with this technical name on the agent. Test
     * configuration and object data are initialized because callers read both. Zero or several
     * matches throw an ApplicationException.
     */
    private IntegrationObject findIflowIntegrationObjectByName(String iflowTechnicalName, String cpiAgentId, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(cpiAgentId);
        integrationObjectSearchCriteria.setTechnicalName(iflowTechnicalName);
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(
                String.format("Can't find IFlow by name '%s' and agentId '%s'", iflowTechnicalName, cpiAgentId)
            );
        }
        if (CollectionUtils.size(integrationObjects) > 1) {
            throw new ApplicationException(
                String.format(
                    "%d integration objects are found by name '%s' and agentId '%s' but the only one is expected",
                    CollectionUtils.size(integrationObjects),
                    iflowTechnicalName,
                    cpiAgentId
                )
            );
        }
        return integrationObjects.get(0);
    }

    /**
     * Resolves the migrated iflow by agent, iflow name, IFLOW type and non-deleted state through
     * getSingleObjectByCriteria.
     */
    private IntegrationObject getCpiIflowIntegrationObject(
        B2BMigrationPostProcessingData b2bMigrationPostProcessingData,
        String organizationId,
        boolean batchMode
    ) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(b2bMigrationPostProcessingData.getCpiAgentId());
        integrationObjectSearchCriteria.setTechnicalName(b2bMigrationPostProcessingData.getIflowName());
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);
        return integrationObjectSearchService.getSingleObjectByCriteria(integrationObjectSearchCriteria, false, batchMode);
    }

    /**
     * Same lookup as for the iflow, but for the B2B_SCENARIO type and the scenario's technical
     * name.
     */
    private IntegrationObject getB2bScenarioIntegrationObject(
        String agentId,
        String b2bScenarioTechnicalName,
        String organizationId,
        boolean batchMode
    ) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        integrationObjectSearchCriteria.setTechnicalName(b2bScenarioTechnicalName);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.B2B_SCENARIO);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);
        return integrationObjectSearchService.getSingleObjectByCriteria(integrationObjectSearchCriteria, false, batchMode);
    }

    /**
     * Does a linear scan of the items stored for the operation mapping group and agent, and
     * returns null when none matches on iflow object id and scenario object id.
     */
    private B2BMigrationItem lookupExistingB2BMigrationItemsWithSameParameters(
        TrackedObject operationMappingTrackedObject,
        B2BMigrationPostProcessingData b2bMigrationPostProcessingData,
        IntegrationObject cpiIflowIntegrationObject,
        String b2bScenarioIntegrationObjectId
    ) {
        List<B2BMigrationItem> b2BMigrationItems = b2bMigrationItemDao.selectByOperationMappingGroupIdAndCpiAgentId(
            operationMappingTrackedObject.getGroupId(), b2bMigrationPostProcessingData.getCpiAgentId()
        );
        for (B2BMigrationItem existingB2bMigrationItem : b2BMigrationItems) {
            if (
                Objects.equals(existingB2bMigrationItem.getCpiIflowIntegrationObjectId(), cpiIflowIntegrationObject.getId()) &&
                    Objects.equals(existingB2bMigrationItem.getB2bScenarioIntegrationObjectId(), b2bScenarioIntegrationObjectId)
            ) {
                return existingB2bMigrationItem;
            }
        }
        return null;
    }

    /**
     * May return an empty list or several matches; the caller treats empty as "create new" and
     * otherwise uses the first element.
     */
    private List<TrackedObject> searchSharedResources(
        MigrationPostProcessingData migrationPostProcessingData,
        String resourceName,
        TrackedObjectType sharedObjectType,
        String organizationId,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(migrationPostProcessingData.getCpiAgentId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(sharedObjectType));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(resourceName));
        trackedObjectSearchCriteria.useAliveActualVersion();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Sends the request synchronously (InOut) to a direct endpoint, both as the body and as a
     * header, and ignores the reply. Each call gets a new random requestId, and batchMode is
     * always sent as false.
     */
    private void createOrAddSharedResource(
        CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest,
        String cpiAgentId,
        String organizationId
    ) {
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", cpiAgentId);
        headers.put("organizationId", organizationId);
        headers.put("batchMode", false);
        headers.put("requestId", requestId);
        headers.put("createOrAddSharedResourceToIFlowRequest", createOrAddSharedResourceToIFlowRequest);

        producerTemplate.sendBodyAndHeaders(
            "direct:createOrAddSharedResourceToIFlowEntryPoint",
            ExchangePattern.InOut,
            createOrAddSharedResourceToIFlowRequest,
            headers
        );
    }

    /**
     * CollectionUtils.size treats null as 0, so a null list yields the message for no iflows.
     */
    private String getSynchronizationMessage(List<MigrationPostProcessingData.IFlowData> iflowDataList) {
        return switch (CollectionUtils.size(iflowDataList)) {
            case 0 -> "No IFlows and related objects are synchronized in the Garravan Tool";
            case 1 -> "IFlow and related objects are synchronized in the Garravan Tool";
            default -> "IFlows and related objects are synchronized in the Garravan Tool";
        };
    }

    /**
     * Holds what one chain needs about its sender: the IFlowData, the short info of the
     * integration object and the derived chain sender name. The placeholder used when no inbound
     * iflow exists has null data and short info.
     */
    private record SenderIflow(
        MigrationPostProcessingData.IFlowData data,
        CpiObjectShortInfo shortInfo,
        String chainSenderName
    ) {
    }

}
