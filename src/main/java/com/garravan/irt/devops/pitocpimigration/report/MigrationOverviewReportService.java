/*
 * Builds a migration report as Excel bytes. It first fetches, per agent, message statistics, the
 * channel list from the channel admin servlet, and the automated activities of active BPM
 * processes. It then walks the tracked-object hierarchy: from ICOs and interface determinations to
 * operation mappings, mapping programs, function libraries, function modules, imported archives,
 * external messages and definitions, plus tag names from tagging rules. All these lookup maps go
 * into one PiLandscapeReportGenerator, which writes into a shared MigrationReportExcelWriter. The
 * migration-item entry point also adds a PI-to-CPI overview and publishes a progress event; the
 * integration-object entry point covers a single agent.
 */
package com.garravan.irt.devops.pitocpimigration.report;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.license.LicenseValidationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.OrganizationProgressNotifierFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.classloader.ClassLoaderPreservingHandlerFactory;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.DualStackMigrationService;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewItem;
import com.garravan.irt.devops.pitocpimigration.utils.MessageStatisticsOverviewCollector;
import com.garravan.irt.pro.bpm.BpmClient;
import com.garravan.irt.pro.bpm.dto.AutomatedActivity;
import com.garravan.irt.pro.bpm.dto.GetActiveProcesses;
import com.garravan.irt.pro.bpm.dto.GetProcessDetails;
import com.garravan.irt.pro.bpm.dto.ProcessInfo;
import com.garravan.irt.pro.channeladminservlet.ChannelAdminServletClient;
import com.garravan.irt.pro.channeladminservlet.dto.ChannelType;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from its injected collaborators; every report call builds its own writer, maps
 * and generator, so calls do not share data.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationOverviewReportService {

    private final TrackedObjectDao trackedObjectDao;

    private final TrackedObjectSearchService trackedObjectSearchService;

    private final TagDao tagDao;

    private final DualStackMigrationService dualStackMigrationService;

    private final OrganizationProgressNotifierFacade organizationProgressNotifier;

    private final MessageStatisticsOverviewCollector messageStatisticsOverviewCollector;

    private final AgentDao agentDao;

    private final BpmClient bpmClient;

    private final ChannelAdminServletClient channelAdminServletClient;

    private final LicenseService licenseService;

    /**
     * Report for migration overview items that may span several agents. Each item is sorted,
     * deduplicated by PI object, enriched with per-agent data and written as a landscape sheet;
     * the full list is then written as the PI-to-CPI overview. The caller's list is sorted in
     * place, so it must be mutable, and it stays reordered afterwards.
     */
    public byte[] generateReport(
        List<MigrationOverviewItem> migrationOverviewItems,
        String intervalType,
        String organizationId
    ) {
        log.debug(
            "#generateReport: migrationOverviewItems size={}, intervalType={}, organizationId={}",
            CollectionUtils.size(migrationOverviewItems),
            intervalType,
            organizationId
        );

        boolean batchMode = false;

        // The license result is not checked here; it is passed to both generators.
        LicenseValidationResult licenseValidationResult = licenseService.validatePiToCpiMigrationOrDocumentationLicenseEndDate(
            organizationId,
            false,
            false
        );

        // One writer receives the sheets of both generators below and is serialized only once at
        // the end.
        MigrationReportExcelWriter reportWriter = new MigrationReportExcelWriter(true);

        // Items with a CPI iflow come first, ordered by CPI agent system id; items without one
        // sort last on that key. Ties are broken by PI agent system id, PI object name, CPI
        // package name and CPI iflow name. Example: CPI agents "S1", none, "S0" give the order S0,
        // S1, none. The PI keys use natural order with no null handling, so they must be non-null.
        migrationOverviewItems.sort(
            Comparator.comparing(
                (MigrationOverviewItem item) -> item.getCpiIflow() != null
                    ? item.getCpiIflow().getAgentSystemId()
                    : null,
                Comparator.nullsLast(Comparator.naturalOrder())
            )
                .thenComparing(item -> item.getPiIntegrationObject().getAgentSystemId())
                .thenComparing(item -> item.getPiIntegrationObject().getName())
                .thenComparing(item -> item.getCpiIflow() != null ? item.getCpiIflow().getPackageName() : null, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(item -> item.getCpiIflow() != null ? item.getCpiIflow().getName() : null, Comparator.nullsLast(Comparator.naturalOrder()))
        );


        // Keeps only the first item per PI integration object id. Because the sort ran first, a PI
        // object mapped to several iflows keeps the item that sorted earliest. The sequential
        // stream preserves that order.
        List<MigrationOverviewItem> uniqueMigrationItems = migrationOverviewItems.stream()
            .filter(distinctByKey(item -> item.getPiIntegrationObject().getId()))
            .collect(Collectors.toList());

        // Each agent is queried once below, however many items it owns.
        List<String> agentIds = uniqueMigrationItems.stream()
            .map(migrationItem -> migrationItem.getPiIntegrationObject().getAgentId())
            .distinct()
            .collect(Collectors.toList());

        // Statistics for all agents come from a single collector call, unlike the single-agent
        // overload, which wraps failures.
        Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap = messageStatisticsOverviewCollector.buildMessageStatistics(agentIds, intervalType, organizationId);
        // getChannelsMap returns an empty map when the channel call fails, so every agent id still
        // gets an entry here.
        Map<String, Map<String, ChannelType>> agentIdToChannelsMap = new HashMap<>();
        for (String agentId : agentIds) {
            agentIdToChannelsMap.put(agentId, getChannelsMap(agentId));
        }
        // Process data is collected only for agents that own at least one unique item.
        Map<String, Map<String, List<AutomatedActivity>>> aggregateProcessesToInterfaces = aggregateProcessesToInterfaces(agentIds);

        PiLandscapeReportGenerator piLandscapeReportGenerator = preparePiLandscapeReportGeneratorForMigrationItems(
            uniqueMigrationItems,
            agentIdToMessageStatisticsMap,
            agentIdToChannelsMap,
            aggregateProcessesToInterfaces,
            reportWriter,
            organizationId,
            false
        );

        // The landscape sheet uses the deduplicated items, so each PI object appears once.
        piLandscapeReportGenerator.generatePiLandscapeOverviewFromMigrationOverviewItems(uniqueMigrationItems, licenseValidationResult);

        PiToCpiMigrationOverviewGenerator piToCpiMigrationOverviewGenerator = new PiToCpiMigrationOverviewGenerator(
            reportWriter
        );

        // The overview uses the full sorted list, so a PI object mapped to several iflows gets one
        // row per item.
        piToCpiMigrationOverviewGenerator.generatePiToCpiMigrationOverview(
            migrationOverviewItems,
            licenseValidationResult
        );

        // Published after both sheets are generated and before the workbook is serialized.
        organizationProgressNotifier.publishMigrationReportOrganizationProgressEvent(organizationId);

        return reportWriter.writeReport();
    }

    /**
     * Report for integration objects of one agent. Statistics, channels and BPM data are gathered
     * only for agentId, and only the landscape sheet is written. The caller's list is sorted in
     * place and is not deduplicated.
     */
    public byte[] generateReport(
        List<IntegrationObject> integrationObjects,
        String agentId,
        String intervalType,
        String organizationId
    ) {
        log.debug(
            "#generateReport: integrationObjects size={}, intervalType={}, organizationId={}",
            CollectionUtils.size(integrationObjects),
            intervalType,
            organizationId
        );

        boolean batchMode = false;

        LicenseValidationResult licenseValidationResult = licenseService.validatePiToCpiMigrationOrDocumentationLicenseEndDate(
            organizationId,
            false,
            false
        );

        MigrationReportExcelWriter reportWriter = new MigrationReportExcelWriter(false);

        Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap = new HashMap<>();
        // Any failure while building statistics aborts the report as an ApplicationException that
        // carries the agent id and the cause message.
        try {
            List<Map<String, String>> messageStatistics =
                messageStatisticsOverviewCollector.buildMessageStatistics(agentId, intervalType, organizationId);
            agentIdToMessageStatisticsMap.put(agentId, messageStatistics);
        } catch (Exception ex) {
            throw new ApplicationException("Can't build message statistics for agent %s: %s".formatted(agentId, ex.getMessage()), ex);
        }
        Map<String, Map<String, ChannelType>> agentIdToChannelsMap = new HashMap<>();
        agentIdToChannelsMap.put(agentId, getChannelsMap(agentId));
        // Wraps the single agent in a list to reuse the multi-agent helper.
        Map<String, Map<String, List<AutomatedActivity>>> aggregateProcessesToInterfaces = aggregateProcessesToInterfaces(Collections.singletonList(agentId));

        // Sorted by title in place, so the list must be mutable and the titles non-null for
        // natural ordering.
        integrationObjects.sort(Comparator.comparing(IntegrationObject::getTitle));

        PiLandscapeReportGenerator piLandscapeReportGenerator = preparePiLandscapeReportGeneratorForIntegrationObjects(
            integrationObjects,
            agentIdToMessageStatisticsMap,
            agentIdToChannelsMap,
            aggregateProcessesToInterfaces,
            reportWriter,
            organizationId,
            false
        );

        piLandscapeReportGenerator.generatePiLandscapeOverviewFromPiIntegrationObjects(integrationObjects, licenseValidationResult);

        return reportWriter.writeReport();
    }

    /**
     * Returns the agent's channels keyed by "party|service|channelName". For example, party P1,
     * service S1 and channel C1 give "P1|S1|C1", and a null part is formatted as "null". Only
     * ProApiException is caught, giving an empty map; the agent lookup runs outside the try block,
     * so its errors propagate.
     */
    private Map<String, ChannelType> getChannelsMap(String agentId) {
        Agent agent = agentDao.getById(agentId);
        try {
            ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
            List<ChannelType> allChannels = channelAdminServletClient.getAllChannels(connectionProperties);
            return Utils.buildIdToObjectMap(allChannels, channelType -> String.format("%s|%s|%s", channelType.getParty(),
                    channelType.getService(), channelType.getChannelName()));
        } catch (ProApiException ex) {
            log.error("Can't get channels list for agent {}: ", agent.getSystemId(), ex);
            return Collections.emptyMap();
        }
    }

    /**
     * Maps each agent id to its BPM process names and their automated activities. Active processes
     * are listed first; then, for each one, the details of its active version are fetched in
     * parallel, and each automated activity is added under its process name.
     */
    private Map<String, Map<String, List<AutomatedActivity>>> aggregateProcessesToInterfaces(List<String> agentIds) {
        Map<String, Map<String, List<AutomatedActivity>>> agentToProcessesToInterfaces = new HashMap<>();
        agentIds.forEach(agentId -> {
            Agent agent = agentDao.getById(agentId);
            // A concurrent map is used because the parallel stream below adds entries from worker
            // threads.
            Map<String, List<AutomatedActivity>> processToActivities = new ConcurrentHashMap<>();
            try {
                List<ProcessInfo> processInfos = bpmClient
                    .getActiveProcesses(
                        IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
                        new GetActiveProcesses()
                    ).getReturn();

                // Each process needs its own details call, so these remote calls run on the common
                // fork-join pool rather than one after another.
                processInfos.parallelStream()
                    .map(ClassLoaderPreservingHandlerFactory.createFunction(processInfo -> {
                        GetProcessDetails getProcessDetails = new GetProcessDetails();
                        // Details are requested by active version id, so they describe the version
                        // currently running.
                        getProcessDetails.setActiveVersionId(processInfo.getActiveVersionId());
                        return bpmClient
                            .getProcessDetails(
                                IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
                                getProcessDetails
                            ).getReturn();
                    }))
                    .flatMap(processDetails -> processDetails.getAutomatedActivities().stream()
                        .map(automatedActivity -> new AbstractMap.SimpleEntry<>(processDetails.getName(), automatedActivity)))
                    .forEach(entry -> processToActivities.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue()));
            } catch (Exception e) {
                // Any failure for one agent is only logged; other agents are still processed.
                // Activities added before the failure stay in the map.
                log.error("Exception occurred during BPM retrieval for agent {}, will skip mapping", agentId, e);
            }
            // Every agent id gets an entry, which may be empty or partial.
            agentToProcessesToInterfaces.put(agentId, processToActivities);
        });
        return agentToProcessesToInterfaces;
    }

    /**
     * Splits migration items by PI object type. Each receiver determination gets its dual-stack
     * data, keyed by the PI object id. For every other item, the tracked object id is taken from
     * the PI object's additional data. Both results feed the shared builder.
     */
    private PiLandscapeReportGenerator preparePiLandscapeReportGeneratorForMigrationItems(
        List<MigrationOverviewItem> migrationOverviewItems,
        Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap,
        Map<String, Map<String, ChannelType>> agentIdToChannelsMap,
        Map<String, Map<String, List<AutomatedActivity>>> aggregateProcessesToInterfaces,
        MigrationReportExcelWriter reportWriter,
        String organizationId,
        boolean batchMode
    ) {
        List<String> icoOrInterfaceDeterminationTrackedObjectIds = new ArrayList<>();
        Map<String, DualStackData> receiverDeterminationIdToDualStackData = new HashMap<>();
        for (MigrationOverviewItem migrationOverviewItem : migrationOverviewItems) {
            if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(
                migrationOverviewItem.getPiIntegrationObject().getObjectType()
            )) {
                // Dual-stack data is collected one receiver determination at a time, so this costs
                // one service call per receiver determination.
                DualStackData dualStackData = dualStackMigrationService.collectDualStackData(
                    migrationOverviewItem.getPiIntegrationObject().getId(),
                    organizationId,
                    batchMode
                );
                receiverDeterminationIdToDualStackData.put(migrationOverviewItem.getPiIntegrationObject().getId(), dualStackData);
            } else {
                icoOrInterfaceDeterminationTrackedObjectIds.add(
                    migrationOverviewItem.getPiObjectData().getDeserializedAdditionalData().getTrackedObjectId()
                );
            }
        }

        return preparePiLandscapeReportGenerator(
            receiverDeterminationIdToDualStackData,
            icoOrInterfaceDeterminationTrackedObjectIds,
            agentIdToMessageStatisticsMap,
            agentIdToChannelsMap,
            aggregateProcessesToInterfaces,
            reportWriter,
            organizationId,
            batchMode
        );
    }

    /**
     * Same split as the migration-item variant, but the tracked object id comes from the PI
     * integration object data of each integration object.
     */
    private PiLandscapeReportGenerator preparePiLandscapeReportGeneratorForIntegrationObjects(
        List<IntegrationObject> integrationObjects,
        Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap,
        Map<String, Map<String, ChannelType>> agentIdToChannelsMap,
        Map<String, Map<String, List<AutomatedActivity>>> aggregateProcessToInterfaces,
        MigrationReportExcelWriter reportWriter,
        String organizationId,
        boolean batchMode
    ) {
        List<String> icoOrInterfaceDeterminationTrackedObjectIds = new ArrayList<>();
        Map<String, DualStackData> receiverDeterminationIdToDualStackData = new HashMap<>();
        for (IntegrationObject integrationObject : integrationObjects) {
            if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObject.getObjectType())) {
                DualStackData dualStackData = dualStackMigrationService.collectDualStackData(
                    integrationObject.getId(),
                    organizationId,
                    batchMode
                );
                receiverDeterminationIdToDualStackData.put(integrationObject.getId(), dualStackData);
            } else {
                icoOrInterfaceDeterminationTrackedObjectIds.add(
                    integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId()
                );
            }
        }

        return preparePiLandscapeReportGenerator(
            receiverDeterminationIdToDualStackData,
            icoOrInterfaceDeterminationTrackedObjectIds,
            agentIdToMessageStatisticsMap,
            agentIdToChannelsMap,
            aggregateProcessToInterfaces,
            reportWriter,
            organizationId,
            batchMode
        );
    }

    /**
     * Builds every lookup map the landscape generator needs by walking down the object hierarchy.
     * Each level is queried using the ids found at the level above, so the steps must run in this
     * order. The ICO/interface-determination id list passed in is extended in place.
     */
    private PiLandscapeReportGenerator preparePiLandscapeReportGenerator(
        Map<String, DualStackData> receiverDeterminationIdToDualStackData,
        List<String> icoOrInterfaceDeterminationTrackedObjectIds,
        Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap,
        Map<String, Map<String, ChannelType>> agentIdToChannelsMap,
        Map<String, Map<String, List<AutomatedActivity>>> aggregateProcessToInterfaces,
        MigrationReportExcelWriter reportWriter,
        String organizationId,
        boolean batchMode
    ) {
        // A set per agent removes interface determinations that several receiver determinations of
        // the same agent share.
        Map<String, Set<String>> agentIdToInterfaceDeterminationIds = new HashMap<>();
        for (DualStackData dualStackData : receiverDeterminationIdToDualStackData.values()) {
            Set<String> interfaceDeterminationIds = agentIdToInterfaceDeterminationIds
                .computeIfAbsent(dualStackData.getAgentId(), k -> new HashSet<>());
            interfaceDeterminationIds.addAll(Utils.getValuesList(dualStackData.getDistinctInterfaceDeterminations(),
                interfaceDetermination -> interfaceDetermination.getInterfaceDeterminationID().toString()));
        }

        Map<String, Map<String, String>> agentIdToInterfaceDeterminationNameToTrackedObjectIdMap = new HashMap<>();
        // One tracked-object search per agent finds the INTERFACE_DETERMINATION objects whose
        // names equal the collected interface determination ids, limited to alive actual versions.
        for (Map.Entry<String, Set<String>> entry : agentIdToInterfaceDeterminationIds.entrySet()) {
            String agentId = entry.getKey();
            Set<String> interfaceDeterminationIds = entry.getValue();
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setAgentId(agentId);
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(interfaceDeterminationIds));
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.INTERFACE_DETERMINATION));
            trackedObjectSearchCriteria.useAliveActualVersion();

            List<TrackedObject> interfaceDeterminationTrackedObjects =
                trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            // Appending these ids makes the operation-mapping lookups below cover interface
            // determinations as well as the ICO ids collected earlier.
            icoOrInterfaceDeterminationTrackedObjectIds.addAll(
                Utils.getValuesList(interfaceDeterminationTrackedObjects, AbstractEntity::getId)
            );
            // Keeps, per agent, a map from interface determination name to tracked object id.
            agentIdToInterfaceDeterminationNameToTrackedObjectIdMap.put(
                agentId,
                Utils.buildMapFromList(interfaceDeterminationTrackedObjects, TrackedObject::getName, AbstractEntity::getId)
            );
        }

        // Short info of operation mappings, grouped under each ICO or interface determination id.
        Map<String, List<TrackedObjectShortInfo>> icoOrInterfaceDeterminationIdToOperationMappings =
            trackedObjectSearchService.getParentIdToChildrenMap(
                icoOrInterfaceDeterminationTrackedObjectIds,
                Collections.singletonList(TrackedObjectType.OPERATION_MAPPING),
                batchMode
            );

        // Full operation-mapping objects for the same parents; they provide agent ids and names
        // and the ids of the next level.
        List<TrackedObject> operationMappings = trackedObjectDao.getChildObjectsByIdsAndObjectTypes(
            icoOrInterfaceDeterminationTrackedObjectIds,
            Collections.singletonList(TrackedObjectType.OPERATION_MAPPING),
            batchMode
        );

        // Groups operation mappings by agent and then by name. When an agent has two mappings with
        // the same name, the later one replaces the earlier one.
        Map<String, Map<String, TrackedObject>> agentIdToOperationMappingNameToTrackedObject = new HashMap<>();
        for (TrackedObject operationMapping : operationMappings) {
            Map<String, TrackedObject> operationMappingNameToTrackedObject = agentIdToOperationMappingNameToTrackedObject
                .computeIfAbsent(operationMapping.getAgentId(), k -> new HashMap<>());
            operationMappingNameToTrackedObject.put(operationMapping.getName(), operationMapping);
        }

        // Mapping programs of the four listed types under each operation mapping. An operation
        // mapping that appears under several parents is queried once, because its ids are gathered
        // into a set.
        Map<String, List<TrackedObjectShortInfo>> operationMappingIdToMappingPrograms =
            trackedObjectSearchService.getParentIdToChildrenMap(
                Utils.getValuesSet(operationMappings, AbstractEntity::getId),
                Arrays.asList(
                    TrackedObjectType.MESSAGE_MAPPING,
                    TrackedObjectType.ARCHIVE_PROGRAM,
                    TrackedObjectType.XSL_MAPPING,
                    TrackedObjectType.JAVA_MAPPING
                ),
                batchMode
            );

        // Ids of all mapping programs of every type. They are the parents for the next three
        // lookups.
        Set<String> mappingProgramIds = operationMappingIdToMappingPrograms.entrySet().stream()
            .flatMap(entry -> entry.getValue().stream())
            .map(GeneralShortInfo::getId)
            .collect(Collectors.toSet());

        // Function libraries, function modules and external messages are each fetched by a
        // separate lookup over the same program ids.
        Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToFunctionLibraries =
            trackedObjectSearchService.getParentIdToChildrenMap(
                mappingProgramIds,
                Collections.singletonList(TrackedObjectType.FUNCTION_LIBRARY),
                batchMode
            );

        Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToFunctionModules =
            trackedObjectSearchService.getParentIdToChildrenMap(
                mappingProgramIds,
                Collections.singletonList(TrackedObjectType.FUNCTION_MODULE),
                batchMode
            );

        Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToExternalMessages =
            trackedObjectSearchService.getParentIdToChildrenMap(
                mappingProgramIds,
                Collections.singletonList(TrackedObjectType.EXTERNAL_MESSAGE),
                batchMode
            );

        // Function library ids, deduplicated across programs, are the parents for the
        // imported-archive lookup.
        Set<String> functionLibraryIds = mappingProgramIdToFunctionLibraries.entrySet().stream()
            .flatMap(entry -> entry.getValue().stream())
            .map(GeneralShortInfo::getId)
            .collect(Collectors.toSet());

        Map<String, List<TrackedObjectShortInfo>> functionLibraryIdToImportedArchives =
            trackedObjectSearchService.getParentIdToChildrenMap(
                functionLibraryIds,
                Collections.singletonList(TrackedObjectType.IMPORTED_ARCHIVE),
                batchMode
            );

        // Only archive programs are kept here, selected by their tracked object type.
        Set<String> archiveProgramIds = operationMappingIdToMappingPrograms.entrySet().stream()
            .flatMap(entry -> entry.getValue().stream())
            .filter(entry -> TrackedObjectType.ARCHIVE_PROGRAM.equals(entry.getTrackedObjectType()))
            .map(GeneralShortInfo::getId)
            .collect(Collectors.toSet());

        // Unlike the lookups above, this one uses the child-to-parents query and takes no
        // batchMode flag.
        Map<String, List<TrackedObjectShortInfo>> archiveProgramIdToImportedArchives =
            trackedObjectSearchService.getChildIdToParentsMap(
                archiveProgramIds,
                Collections.singletonList(TrackedObjectType.IMPORTED_ARCHIVE)
            );

        // A list rather than a set, so an external message shared by several programs is passed
        // more than once.
        List<String> externalMessageIds = mappingProgramIdToExternalMessages.values().stream()
            .flatMap(Collection::stream)
            .map(GeneralShortInfo::getId)
            .collect(Collectors.toList());

        // External definitions are fetched with the same child-to-parents query, keyed by external
        // message id.
        Map<String, List<TrackedObjectShortInfo>> externalMessageIdToExternalDefinitions =
            trackedObjectSearchService.getChildIdToParentsMap(
                externalMessageIds,
                Collections.singletonList(TrackedObjectType.EXTERNAL_DEFINITION)
            );

        // Tag links for the organization's tagging rules. They are loaded once and indexed in two
        // ways below.
        List<TagToTrackedObjectGroupLink> links = tagDao.selectTagToTrackedObjectGroupLinksForTaggingRulesAndInitTagNameAndTrackedObjectShortInfo(
            organizationId,
            batchMode
        );

        // One index maps a tracked object group id to its tag names; the other maps a key built
        // from a tracked object's short info to its tag names.
        Map<String, List<String>> trackedObjectGroupIdToTagNames = Utils.buildMultiValueMapFromList(links, TagToTrackedObjectGroupLink::getTrackedObjectGroupId, TagToTrackedObjectGroupLink::getTagName);
        Map<TagToTrackedObjectGroupLink.TrackedObjectKey, List<String>> trackedObjectKeyToTagNames = Utils.buildMultiValueMapFromList(links, link -> new TagToTrackedObjectGroupLink.TrackedObjectKey(link.getTrackedObjectShortInfo()), TagToTrackedObjectGroupLink::getTagName);

        // The generator receives every map, the shared writer and the BPM map, and keeps them for
        // the sheet it writes later.
        return new PiLandscapeReportGenerator(
            messageStatisticsOverviewCollector,
            agentIdToMessageStatisticsMap,
            agentIdToChannelsMap,
            receiverDeterminationIdToDualStackData,
            agentIdToInterfaceDeterminationNameToTrackedObjectIdMap,
            agentIdToOperationMappingNameToTrackedObject,
            icoOrInterfaceDeterminationIdToOperationMappings,
            operationMappingIdToMappingPrograms,
            mappingProgramIdToFunctionLibraries,
            functionLibraryIdToImportedArchives,
            archiveProgramIdToImportedArchives,
            mappingProgramIdToFunctionModules,
            mappingProgramIdToExternalMessages,
            externalMessageIdToExternalDefinitions,
            trackedObjectGroupIdToTagNames,
            trackedObjectKeyToTagNames,
            aggregateProcessToInterfaces,
            reportWriter
        );
    }

    // Stateful filter that lets through only the first element seen for each key
    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // Every call creates a new set, so each stream needs its own predicate. Set.add returns
        // false for a key already seen, which drops the element. The concurrent set also works in
        // parallel streams but rejects null keys with a NullPointerException.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }
}
