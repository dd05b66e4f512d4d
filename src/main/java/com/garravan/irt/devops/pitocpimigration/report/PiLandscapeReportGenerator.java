/*
 * Builds the PI landscape overview sheet of the migration report by writing rows through the
 * report writer, one or more rows per PI integration object. For each object a base column map is
 * filled with common and sender-channel data, then copied once per receiver channel and
 * overwritten once per operation mapping before each row is written. Receiver determinations take
 * their sender and receivers from dual stack data (a sender agreement plus receiver agreements
 * matched to interface determinations), while other objects take them from their own deserialized
 * additional data. Channel state, modules, adapter settings, message statistics, tags and BPM
 * process names are looked up in maps handed in at construction and only read here. Failures are
 * caught per object, so one bad object yields an error row and the loop carries on with the next.
 */
package com.garravan.irt.devops.pitocpimigration.report;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.ChannelProperty;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegerProperty;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.InterfaceDetermination;
import com.garravan.integration.directory.dto.MappingParameters;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.common.dto.license.LicenseValidationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.PiObjectShortInfo;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink.TrackedObjectKey;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.devops.pitocpimigration.dto.MatchedInterfaceDetermination;
import com.garravan.irt.devops.pitocpimigration.dto.ReceiverData;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewItem;
import com.garravan.irt.devops.pitocpimigration.utils.MessageStatisticsOverviewCollector;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationOverviewReportColumn;
import com.garravan.irt.devops.pitocpimigration.utils.ReceiverAgreementMatcher;
import com.garravan.irt.pro.bpm.dto.AutomatedActivity;
import com.garravan.irt.pro.channeladminservlet.dto.ChannelType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Lombok generates a constructor taking every final field below in declaration order, plus a
 * static log field used by the error and warning handlers.
 */
@Slf4j
@RequiredArgsConstructor
public class PiLandscapeReportGenerator {

    /**
     * Only picks the statistics entry that fits a row; the raw statistics come from the per-agent
     * map below, which is passed to it on every call.
     */
    private final MessageStatisticsOverviewCollector messageStatisticsOverviewCollector;
    private final Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap;
    /**
     * Channel runtime data per agent, with the inner key being the string form of a
     * CommunicationChannelID; both sender and receiver lookups read the agent entry without a
     * default, so the agent of every reported channel needs an entry here.
     */
    private final Map<String, Map<String, ChannelType>> agentIdToChannelsMap;
    /**
     * Keyed by the id of a receiver determination short info; with no entry the receiver
     * determination gets no sender or receiver columns, only its base values.
     */
    private final Map<String, DualStackData> receiverDeterminationIdToDualStackData;
    /**
     * Per agent, maps an interface determination name to its tracked object id; read with an empty
     * default, and names without an id produce no operation mappings.
     */
    private final Map<String, Map<String, String>> agentIdToInterfaceDeterminationNameToTrackedObjectIdMap;
    /**
     * Per agent, maps an operation mapping name to its tracked object; rows are written only for
     * mappings found here, and multiplicity and parameter types are taken from it.
     */
    private final Map<String, Map<String, TrackedObject>> agentIdToOperationMappingNameToTrackedObject;
    /**
     * Keyed either by the tracked object id stored in an ICO's additional data or by an interface
     * determination's tracked object id; both paths read the list of operation mappings from it.
     */
    private final Map<String, List<TrackedObjectShortInfo>> icoOrInterfaceDeterminationIdToOperationMappings;
    /**
     * Start of a lookup chain read with empty-list defaults: operation mapping to mapping
     * programs, then programs to libraries, modules and external messages, libraries or archive
     * programs to imported archives, and messages to definitions; a missing key adds nothing.
     */
    private final Map<String, List<TrackedObjectShortInfo>> operationMappingIdToMappingPrograms;
    private final Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToFunctionLibraries;
    private final Map<String, List<TrackedObjectShortInfo>> functionLibraryIdToImportedArchives;
    private final Map<String, List<TrackedObjectShortInfo>> archiveProgramIdToImportedArchives;
    private final Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToFunctionModules;
    private final Map<String, List<TrackedObjectShortInfo>> mappingProgramIdToExternalMessages;
    private final Map<String, List<TrackedObjectShortInfo>> externalMessageIdToExternalDefinitions;
    /**
     * Tags of design objects, looked up by the group id of each short info.
     */
    private final Map<String, List<String>> trackedObjectGroupIdToTagNames;
    /**
     * Tags of directory and integration objects, looked up by agent, tracked type and a name
     * string whose format differs per type.
     */
    private final Map<TrackedObjectKey, List<String>> trackedObjectKeyToTagNames;
    /**
     * Per agent, maps a process name to its automated activities; read without a default when
     * resolving BPM names, so agents reached there need an entry.
     */
    private final Map<String, Map<String, List<AutomatedActivity>>> aggregateProcessToInterfaces;

    /**
     * Besides writing rows, its overview row counter is read before and after an object is
     * processed to tell whether any row was written for it.
     */
    private final MigrationReportExcelWriter reportWriter;

    /**
     * Numbers objects from 1 in list order and marks an object as migrated exactly when its item
     * carries a CPI iFlow.
     */
    public void generatePiLandscapeOverviewFromMigrationOverviewItems(
        List<MigrationOverviewItem> migrationOverviewItems,
        LicenseValidationResult licenseValidationResult
    ) {
        for (int i = 0; i < migrationOverviewItems.size(); i++) {
            MigrationOverviewItem migrationOverviewItem = migrationOverviewItems.get(i);
            addDataToPiLandscapeSheet(
                migrationOverviewItem.getPiIntegrationObject(),
                migrationOverviewItem.getPiObjectData(),
                migrationOverviewItem.getPiTestCases(),
                migrationOverviewItem.getCpiIflow() != null,
                i + 1
            );
            // without a valid license only the first ten objects are reported, followed by the license error
            if (!licenseValidationResult.valid() && i >= 9) {
                // With an invalid license and 25 items, indices 0 to 9 are reported and the error
                // row follows index 9; with 7 items the loop ends on its own and no error row is
                // written. The error text sits alone in the SAP system column.
                Map<MigrationOverviewReportColumn, String> overviewValues = new EnumMap<>(MigrationOverviewReportColumn.class);
                overviewValues.put(MigrationOverviewReportColumn.SAP_SYSTEM, licenseValidationResult.errorMessage());
                reportWriter.createOverviewRow(overviewValues);
                return;
            }
        }
    }

    /**
     * Same flow as the item-based variant, but the migration flag is passed as null so the
     * MIGRATED column stays empty, and the test case count comes from the agent test cases of each
     * object.
     */
    public void generatePiLandscapeOverviewFromPiIntegrationObjects(
        List<IntegrationObject> integrationObjects, LicenseValidationResult licenseValidationResult
    ) {
        for (int i = 0; i < integrationObjects.size(); i++) {
            IntegrationObject integrationObject = integrationObjects.get(i);
            addDataToPiLandscapeSheet(
                new PiObjectShortInfo(integrationObject),
                integrationObject.getProIntegrationObjectData(),
                integrationObject.getAgentTestCasesCount(),
                null,
                i + 1
            );
            // without a valid license only the first ten objects are reported, followed by the license error
            if (!licenseValidationResult.valid() && i >= 9) {
                Map<MigrationOverviewReportColumn, String> overviewValues = new EnumMap<>(MigrationOverviewReportColumn.class);
                overviewValues.put(MigrationOverviewReportColumn.SAP_SYSTEM, licenseValidationResult.errorMessage());
                reportWriter.createOverviewRow(overviewValues);
                return;
            }
        }
    }

    /**
     * The base map collects the columns shared by every row of this object; receiver and mapping
     * columns are added on copies or in place by the helpers, which write the rows themselves.
     */
    private void addDataToPiLandscapeSheet(
        PiObjectShortInfo piObjectShortInfo, ProIntegrationObjectData piObjectData, int piTestCases, Boolean migratedToCpi, int icoNumber
    ) {
        // Snapshot of the writer's row counter; the finally block compares against it to know
        // whether the helpers wrote anything.
        int insertedRows = reportWriter.getOverviewRowCounter();
        Map<MigrationOverviewReportColumn, String> overviewValues = new EnumMap<>(MigrationOverviewReportColumn.class);
        try {
            String agentId = piObjectShortInfo.getAgentId();
            String scenarioId = piObjectData.getScenarioId();
            ProcessingType scenarioType = piObjectData.getDeserializedAdditionalData().getScenarioProcessingType();
            IntegrationObjectType objectType = piObjectShortInfo.getObjectType();
            overviewValues.put(MigrationOverviewReportColumn.SAP_SYSTEM, piObjectShortInfo.getAgentSystemId());
            overviewValues.put(MigrationOverviewReportColumn.TYPE, objectType.getShortTitle());
            overviewValues.put(MigrationOverviewReportColumn.NUMBER, String.valueOf(icoNumber));
            overviewValues.put(MigrationOverviewReportColumn.PI_OBJECT, piObjectShortInfo.getName());
            // A missing scenario type leaves its column empty instead of writing a null.
            if (scenarioType != null) {
                overviewValues.put(MigrationOverviewReportColumn.SCENARIO_TYPE, scenarioType.toString());
            }
            overviewValues.put(MigrationOverviewReportColumn.PI_TEST_CASES, String.valueOf(piTestCases));
            // Null means the caller does not know the migration state, so the column is left empty
            // rather than set to No.
            if (migratedToCpi != null) {
                overviewValues.put(MigrationOverviewReportColumn.MIGRATED, migratedToCpi ? "Yes" : "No");
            }
            // Only receiver determinations use dual stack data; for every other type it stays null
            // and the helpers read the object's own additional data.
            DualStackData dualstackData = null;
            if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType)) {
                dualstackData = receiverDeterminationIdToDualStackData.get(piObjectShortInfo.getId());
            }
            // Sender columns are merged into the base map, so every receiver row of this object
            // repeats the same sender data.
            Map<MigrationOverviewReportColumn, String> senderChannelsData = prepareSenderChannelsData(
                dualstackData, piObjectShortInfo, piObjectData
            );
            overviewValues.putAll(senderChannelsData);
            List<ReceiverData> receiverDataList = getDataForEachReceiver(dualstackData, piObjectShortInfo, piObjectData);
            if (CollectionUtils.isNotEmpty(receiverDataList)) {
                for (ReceiverData receiverData : receiverDataList) {
                    // Each receiver works on its own copy, so receiver and mapping columns of one
                    // receiver never end up in the rows of the next.
                    Map<MigrationOverviewReportColumn, String> overviewValuesCopy = new HashMap<>(overviewValues);
                    addRowForEachReceiverAndOperationMapping(
                        overviewValuesCopy, receiverData, objectType, agentId, scenarioId, scenarioType
                    );
                }
            } else {
                // Without receivers, rows are driven only by the object's operation mappings, or a
                // single base row is written.
                addRowForEachOperationMapping(piObjectShortInfo, piObjectData, overviewValues);
            }
        } catch (Exception ex) {
            log.error(
                "Error occurred while adding data to the PI Landscape sheet: piObjectShortInfo = {}, piObjectData = {}. Error: ",
                piObjectShortInfo,
                piObjectData,
                ex
            );
            // This cell reaches the report only through the fallback row below, that is, only when
            // no row had been written yet for this object before the failure.
            overviewValues.put(MigrationOverviewReportColumn.EXCEL_REPORT_GENERATION_ERROR, ExceptionUtils.getStackTrace(ex));
        } finally {
            // every object gets at least one row, even if nothing was written for it
            if (insertedRows == reportWriter.getOverviewRowCounter()) {
                reportWriter.createOverviewRow(overviewValues);
            }
        }
    }

    /**
     * Fills the receiver columns into the given copy, resolves the operation mappings for this
     * receiver, and writes one row per mapping that has a tracked object, or one row when the
     * receiver has no mappings at all.
     */
    private void addRowForEachReceiverAndOperationMapping(
        Map<MigrationOverviewReportColumn, String> overviewValues,
        ReceiverData receiverData,
        IntegrationObjectType objectType, String agentId, String scenarioId, ProcessingType scenarioType
    ) {
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_PARTY, receiverData.getPartyID());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_SYSTEM, receiverData.getReceiverSystem());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_CHANNEL, receiverData.getReceiverChannel());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_TYPE, receiverData.getReceiverType());

        // The agent entry is read without a default; the channel entry may be missing, in which
        // case status and error columns stay empty.
        Map<String, ChannelType> channelsMap = agentIdToChannelsMap.get(agentId);
        ChannelType channelType = channelsMap.get(receiverData.getChannelID().toString());
        if (channelType != null) {
            overviewValues.put(MigrationOverviewReportColumn.RECEIVER_STATUS, getChannelStatus(channelType));
            overviewValues.put(MigrationOverviewReportColumn.RECEIVER_ERROR, channelType.getShortLog());
        }

        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_MODULES, receiverData.getReceiverModules());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_MESSAGE_PROTOCOL, receiverData.getMessageProtocol());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_TRANSPORT_PROTOCOL, receiverData.getTransportProtocol());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_ADAPTER_CONFIGURATION, receiverData.getAdapterConfiguration());
        // Tags build up in order: receiver party, system, component and channel, then interface
        // determinations, then design objects per mapping. The set is shared across the mapping
        // loop, so each row's tag cell also holds the tags of earlier mappings of the same
        // receiver.
        Set<String> receiverTagNames = new HashSet<>();
        collectTagsForReceiverIntegrationDirectoryObjects(receiverTagNames, agentId, receiverData);
        Map<String, String> interfaceDeterminationNameToTrackedObjectIdMap =
            agentIdToInterfaceDeterminationNameToTrackedObjectIdMap.getOrDefault(agentId, Collections.emptyMap());
        Map<String, TrackedObject> operationMappingNameToTrackedObject =
            agentIdToOperationMappingNameToTrackedObject.getOrDefault(agentId, Collections.emptyMap());

        List<ReceiverData.OperationMappingItem> operationMappingItems;
        // For receiver determinations the mappings come from the interface determinations matched
        // to the receiver agreement, resolved through tracked object ids rather than rules.
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType)) {
            operationMappingItems = new ArrayList<>();
            for (String interfaceDeterminationName : CollectionUtils.emptyIfNull(receiverData.getInterfaceDeterminationNames())) {
                // Interface determination tags are collected before the id check, so a name with
                // no tracked object still contributes its tags.
                collectTagsForInterfaceDetermination(receiverTagNames, agentId, interfaceDeterminationName);
                String interfaceDeterminationTrackedObjectId =
                    interfaceDeterminationNameToTrackedObjectIdMap.get(interfaceDeterminationName);
                if (interfaceDeterminationTrackedObjectId == null) {
                    continue;
                }
                List<TrackedObjectShortInfo> operationMappingsForInterfaceDetermination =
                    icoOrInterfaceDeterminationIdToOperationMappings.getOrDefault(
                        interfaceDeterminationTrackedObjectId, Collections.emptyList()
                    );
                for (TrackedObjectShortInfo operationMapping : operationMappingsForInterfaceDetermination) {
                    String operationMappingName = operationMapping.getName();
                    List<TrackedObjectShortInfo> mappingPrograms =
                        operationMappingIdToMappingPrograms.getOrDefault(operationMapping.getId(), Collections.emptyList());
                    ReceiverData.OperationMappingItem operationMappingItem = new ReceiverData.OperationMappingItem();
                    operationMappingItem.setName(operationMappingName);
                    operationMappingItem.setMappingPrograms(mappingPrograms);
                    TrackedObject operationMappingTrackedObject = operationMappingNameToTrackedObject.get(operationMappingName);
                    // Multiplicity is set only when the mapping is tracked for this agent;
                    // otherwise it stays as the item was created.
                    if (operationMappingTrackedObject != null) {
                        operationMappingItem.setMultiplicity(
                            operationMappingTrackedObject.getDeserializedAdditionalData().getMultiplicity()
                        );
                    }
                    operationMappingItems.add(operationMappingItem);
                }
            }
        } else {
            // For other objects the items were built from the receiver rules in
            // enrichReceiverDataWithOperationsAndInterfaceInfo and carry the configured parameter
            // values.
            operationMappingItems = receiverData.getOperationMappingItems();
            for (ReceiverData.OperationMappingItem operationMappingItem : operationMappingItems) {
                // Stays empty when the mapping is not tracked, so parameter types then fall back
                // to the type recorded on each value.
                Map<String, TrackedObject.OperationMappingParameter> operationMappingParameterMap = Collections.emptyMap();
                TrackedObject operationMappingTrackedObject = operationMappingNameToTrackedObject.get(operationMappingItem.getName());

                if (operationMappingTrackedObject != null) {
                    // Indexes the tracked parameter definitions by name so each configured value
                    // can be matched to its declared type.
                    operationMappingParameterMap = Utils.buildIdToObjectMap(
                        operationMappingTrackedObject.getDeserializedAdditionalData().getOperationMappingParameters(),
                        TrackedObject.OperationMappingParameter::getName
                    );
                    operationMappingItem.setMultiplicity(
                        operationMappingTrackedObject.getDeserializedAdditionalData().getMultiplicity()
                    );

                    List<TrackedObjectShortInfo> mappingPrograms =
                        operationMappingIdToMappingPrograms.getOrDefault(operationMappingTrackedObject.getId(), Collections.emptyList());
                    operationMappingItem.setMappingPrograms(mappingPrograms);
                }

                for (ReceiverData.OperationMappingParameterWithValue operationMappingParameterWithValue : operationMappingItem.getOperationMappingParameters()) {
                    // Integer and string values are written plainly, e.g. a parameter "count" with
                    // value "5" becomes "count = 5"; any other type, such as the "channel" type
                    // set for channel parameters, gets its resolved type in brackets.
                    switch (operationMappingParameterWithValue.getType()) {
                        case "xsd:integer", "xsd:string":
                            operationMappingItem.getOperationMappingParameterHumanReadableStrings()
                                                .add(
                                                    String.format(
                                                        "%s = %s",
                                                        operationMappingParameterWithValue.getName(),
                                                        operationMappingParameterWithValue.getValue()
                                                    )
                                                );
                            break;
                        default:
                            // For a channel parameter "target" with value "CC_X" and no tracked
                            // definition, the type falls back to "channel" and the line reads
                            // "target (channel) = CC_X".
                            TrackedObject.OperationMappingParameter trackedObjectParameter =
                                operationMappingParameterMap.get(operationMappingParameterWithValue.getName());
                            String type = defineOperationMappingParameterType(operationMappingParameterWithValue, trackedObjectParameter);
                            operationMappingItem.getOperationMappingParameterHumanReadableStrings()
                                .add(String.format("%s (%s) = %s", operationMappingParameterWithValue.getName(), type, operationMappingParameterWithValue.getValue()));
                    }
                }
            }
        }

        // A receiver with no mappings still gets exactly one row, carrying statistics, receiver
        // tags and BPM names but no mapping columns.
        if (operationMappingItems.isEmpty()) {
            addMessageStatisticsToOverviewValues(overviewValues, receiverData, objectType, agentId, scenarioId, scenarioType);
            overviewValues.put(MigrationOverviewReportColumn.RECEIVER_TAGS, StringUtils.join(receiverTagNames, "\r\n"));
            fillBpmOverviewValueForReceiver(receiverData, overviewValues, agentId);

            reportWriter.createOverviewRow(overviewValues);
            return;
        }

        // The same map is overwritten for every mapping and written once per pass, so mapping
        // columns of one row are replaced by the next mapping's values.
        for (ReceiverData.OperationMappingItem operationMappingItem : operationMappingItems) {
            TrackedObject operationMapping = operationMappingNameToTrackedObject.get(operationMappingItem.getName());
            // Untracked mappings are skipped; if none is tracked, no row is written for this
            // receiver, and the object's fallback row appears only when no row was written for the
            // whole object.
            if (operationMapping == null) {
                continue;
            }
            List<TrackedObjectShortInfo> mappingPrograms = operationMappingItem.getMappingPrograms();
            // Dependencies are resolved in layers: libraries and modules from the programs,
            // imported archives from libraries and archive programs, external messages from
            // programs, definitions from messages.
            List<TrackedObjectShortInfo> functionLibraries = getFunctionLibraries(mappingPrograms);
            Set<TrackedObjectShortInfo> importedArchives = getImportedArchives(mappingPrograms, functionLibraries);
            Set<TrackedObjectShortInfo> functionModules = getFunctionModules(mappingPrograms);
            List<TrackedObjectShortInfo> externalMessages = getExternalMessages(mappingPrograms);
            List<TrackedObjectShortInfo> externalDefinitions = getExternalDefinitions(externalMessages);
            overviewValues.put(MigrationOverviewReportColumn.OPERATION_MAPPING_NAME, replaceSwcIdWithName(operationMapping));
            overviewValues.put(MigrationOverviewReportColumn.OPERATION_MAPPING_CONTENT, buildCellValue(mappingPrograms));
            overviewValues.put(MigrationOverviewReportColumn.FUNCTION_LIBRARIES, buildCellValue(functionLibraries));
            overviewValues.put(MigrationOverviewReportColumn.IMPORTED_ARCHIVES, buildCellValue(importedArchives));
            overviewValues.put(
                MigrationOverviewReportColumn.MAPPING_CHALLENGES, buildMappingChallengesCellValue(operationMappingItem, functionModules)
            );
            addMessageStatisticsToOverviewValues(overviewValues, receiverData, objectType, agentId, scenarioId, scenarioType);
            collectTagsForESRObjects(
                receiverTagNames,
                operationMapping,
                mappingPrograms,
                functionLibraries,
                importedArchives,
                functionModules,
                externalMessages,
                externalDefinitions
            );
            overviewValues.put(MigrationOverviewReportColumn.RECEIVER_TAGS, StringUtils.join(receiverTagNames, "\r\n"));
            fillBpmOverviewValueForReceiver(receiverData, overviewValues, agentId);
            reportWriter.createOverviewRow(overviewValues);
        }
    }

    /**
     * Does nothing when the receiver has no interfaces, leaving the receiver BPM column unset;
     * null interface ids are dropped before matching.
     */
    private void fillBpmOverviewValueForReceiver(ReceiverData receiverData, Map<MigrationOverviewReportColumn, String> overviewValues,
            String agentId) {
        if (CollectionUtils.isEmpty(receiverData.getReceiverInterfaces())) {
            return;
        }
        Set<InterfaceDetails> interfacesDetails = receiverData.getReceiverInterfaces().stream()
                .filter(Objects::nonNull)
                .map(designObjectID -> new InterfaceDetails(designObjectID.getNamespace(), designObjectID.getName())).collect(Collectors.toSet());
        overviewValues.put(MigrationOverviewReportColumn.RECEIVER_BPM, StringUtils.join(retrieveBpmNames(interfacesDetails, agentId), "\r\n"));
    }

    /**
     * Always writes the sender BPM column, as an empty string when no process matches.
     */
    private void fillBpmOverviewValueForSender(Set<InterfaceDetails> senderInterfacesDetails,
            Map<MigrationOverviewReportColumn, String> overviewValues, String agentId) {
        overviewValues.put(MigrationOverviewReportColumn.SENDER_BPM, StringUtils.join(retrieveBpmNames(senderInterfacesDetails, agentId), "\r\n"));
    }

    /**
     * A process is listed when at least one of its activities uses a service interface with the
     * same namespace and name as one of the given interfaces; record equality compares both parts.
     * The agent entry must exist, and the order follows the process map's iteration order.
     */
    private List<String> retrieveBpmNames(Set<InterfaceDetails> interfaceDetails, String agentId) {
        return aggregateProcessToInterfaces
                .get(agentId).entrySet().stream().map(entry -> {
                    Set<InterfaceDetails> bpmInterfacesDetails = entry.getValue().stream().filter(Objects::nonNull)
                            .map(
                                    automatedActivity ->
                                            new InterfaceDetails(
                                                    automatedActivity.getServiceInterfaceNamespace(),
                                                    automatedActivity.getServiceInterfaceName()
                                            )
                            )
                            .collect(Collectors.toSet());
                    return CollectionUtils
                            .isNotEmpty(SetUtils.intersection(interfaceDetails, bpmInterfacesDetails))
                            ? entry.getKey()
                            : null;
                })
                .filter(Objects::nonNull).toList();
    }

    /**
     * Prefers the adapter metadata type of the tracked definition, then its element type, and only
     * falls back to the type on the configured value when no definition was found.
     */
    private String defineOperationMappingParameterType(
        ReceiverData.OperationMappingParameterWithValue operationMappingParameterWithValue,
        TrackedObject.OperationMappingParameter trackedObjectParameter
    ) {
        if (trackedObjectParameter == null) {
            return operationMappingParameterWithValue.getType();
        } else {
            if (StringUtils.isNotEmpty(trackedObjectParameter.getAdapterMetadataType())) {
                return trackedObjectParameter.getAdapterMetadataType();
            } else {
                return trackedObjectParameter.getElementType();
            }
        }
    }

    /**
     * The collector also receives the current row values, so it can match the statistics against
     * columns already filled for this row. When no entry matches, the eight status columns are
     * left as they are.
     */
    private void addMessageStatisticsToOverviewValues(
        Map<MigrationOverviewReportColumn, String> overviewValues,
        ReceiverData receiverData,
        IntegrationObjectType objectType, String agentId, String scenarioId, ProcessingType scenarioType
    ) {
        Optional<Map<String, String>> messageStatistics =
            messageStatisticsOverviewCollector.filterMessageStatistics(
                agentIdToMessageStatisticsMap, overviewValues,
                agentId, scenarioId, objectType, scenarioType, receiverData
            );
        if (messageStatistics.isPresent()) {
            Map<String, String> stats = messageStatistics.get();
            // Each status column is read from the statistics entry using that column's display
            // name as the key.
            overviewValues.put(MigrationOverviewReportColumn.SYSTEM_ERROR, stats.get(MigrationOverviewReportColumn.SYSTEM_ERROR.getColumnName()));
            overviewValues.put(MigrationOverviewReportColumn.WAITING, stats.get(MigrationOverviewReportColumn.WAITING.getColumnName()));
            overviewValues.put(
                MigrationOverviewReportColumn.TO_BE_DELIVERED,
                stats.get(MigrationOverviewReportColumn.TO_BE_DELIVERED.getColumnName())
            );
            overviewValues.put(MigrationOverviewReportColumn.DELIVERING, stats.get(MigrationOverviewReportColumn.DELIVERING.getColumnName()));
            overviewValues.put(MigrationOverviewReportColumn.HOLDING, stats.get(MigrationOverviewReportColumn.HOLDING.getColumnName()));
            overviewValues.put(MigrationOverviewReportColumn.COPIED, stats.get(MigrationOverviewReportColumn.COPIED.getColumnName()));
            overviewValues.put(MigrationOverviewReportColumn.SUCCESSFUL, stats.get(MigrationOverviewReportColumn.SUCCESSFUL.getColumnName()));
            overviewValues.put(
                MigrationOverviewReportColumn.CANCELED_WITH_ERRORS,
                stats.get(MigrationOverviewReportColumn.CANCELED_WITH_ERRORS.getColumnName())
            );
        }
    }

    /**
     * Returns only sender columns and never touches the caller's map. For receiver determinations
     * the sender channel comes from the sender agreement; for other objects it comes from their
     * additional data.
     */
    private Map<MigrationOverviewReportColumn, String> prepareSenderChannelsData(
        DualStackData dualstackData, PiObjectShortInfo piObjectShortInfo, ProIntegrationObjectData proIntegrationObjectData
    ) {
        Map<MigrationOverviewReportColumn, String> values = new EnumMap<>(MigrationOverviewReportColumn.class);
        ChannelInfo senderChannel = null;
        IntegrationObjectType objectType = piObjectShortInfo.getObjectType();
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType)) {
            if (dualstackData != null) {
                senderChannel = getSenderChannelForReceiverDetermination(dualstackData);
            }
        } else {
            ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
            senderChannel = deserializedAdditionalData.getSenderChannel();
        }

        Set<String> senderTagNames = new HashSet<>();
        // Tags of the integration object itself are collected first, but they are written only
        // inside the sender branch, so an object without a sender channel gets no sender tag cell.
        collectTagsForIntegrationObject(senderTagNames, piObjectShortInfo);

        if (senderChannel != null) {
            CommunicationChannelID senderChannelID = senderChannel.getChannelID();
            // Party, system, channel, type, protocols, status and directory tags need the channel
            // id; modules, adapter settings, tags and BPM names are still filled when only the id
            // is missing.
            if (senderChannelID != null) {
                values.put(MigrationOverviewReportColumn.SENDER_PARTY, senderChannelID.getPartyID());
                values.put(MigrationOverviewReportColumn.SENDER_SYSTEM, senderChannelID.getComponentID());
                values.put(MigrationOverviewReportColumn.SENDER_CHANNEL, senderChannelID.getChannelID());
                values.put(MigrationOverviewReportColumn.SENDER_TYPE, senderChannel.getAdapterType().getTitle());
                values.put(MigrationOverviewReportColumn.SENDER_MESSAGE_PROTOCOL, senderChannel.getMessageProtocol());
                values.put(MigrationOverviewReportColumn.SENDER_TRANSPORT_PROTOCOL, senderChannel.getTransportProtocol());

                // The agent entry is read without a default; a channel missing from it leaves
                // sender status and error empty.
                Map<String, ChannelType> channelsMap = agentIdToChannelsMap.get(piObjectShortInfo.getAgentId());
                ChannelType channelType = channelsMap.get(senderChannelID.toString());
                if (channelType != null) {
                    values.put(MigrationOverviewReportColumn.SENDER_STATUS, getChannelStatus(channelType));
                    values.put(MigrationOverviewReportColumn.SENDER_ERROR, channelType.getShortLog());
                }

                collectTagsForSenderIntegrationDirectoryObjects(senderTagNames, senderChannelID, piObjectShortInfo);
            }

            String senderModules = buildChannelModulesCellValue(senderChannel);
            values.put(MigrationOverviewReportColumn.SENDER_MODULES, senderModules);
            values.put(MigrationOverviewReportColumn.SENDER_ADAPTER_CONFIGURATION, buildAdapterConfigurationCellValue(senderChannel));
            values.put(MigrationOverviewReportColumn.SENDER_TAGS, StringUtils.join(senderTagNames, "\r\n"));

            // The sender interface is taken from the header of the object's own data, and that
            // single interface is matched against the BPM processes.
            InterfaceDetails interfaceDetails = new InterfaceDetails(
                    proIntegrationObjectData.getHeader().getInterfaceNamespace(),
                    proIntegrationObjectData.getHeader().getInterfaceName()
            );
            fillBpmOverviewValueForSender(
                    Collections.singleton(interfaceDetails),
                    values,
                    piObjectShortInfo.getAgentId()
            );
        }
        return values;
    }

    /**
     * The channel state wins over the activation state; with neither present the status cell is
     * null.
     */
    private String getChannelStatus(ChannelType channelType) {
        String channelStatus = null;
        if (channelType.getChannelState() != null) {
            channelStatus = channelType.getChannelState().value();
        } else if (channelType.getActivationState() != null) {
            channelStatus = channelType.getActivationState().value();
        }
        return channelStatus;
    }

    /**
     * The key pairs the agent with the tracked type derived from the integration object type and
     * the object's name.
     */
    private void collectTagsForIntegrationObject(Set<String> senderTagNames, PiObjectShortInfo piObjectShortInfo) {
        senderTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TrackedObjectKey(
                    piObjectShortInfo.getAgentId(),
                    TrackedObjectType.getObjectTypeByIntegrationObjectType(piObjectShortInfo.getObjectType()),
                    piObjectShortInfo.getName()
                ),
                Collections.emptyList()
            )
        );
    }

    private void collectTagsForSenderIntegrationDirectoryObjects(
        Set<String> senderTagNames,
        CommunicationChannelID senderChannelID,
        PiObjectShortInfo piObjectShortInfo
    ) {
        // Party tags are looked up only for a non-empty party, so a blank party never matches a
        // party key.
        if (StringUtils.isNotEmpty(senderChannelID.getPartyID())) {
            senderTagNames.addAll(
                trackedObjectKeyToTagNames.getOrDefault(
                    new TrackedObjectKey(piObjectShortInfo.getAgentId(), TrackedObjectType.PARTY, senderChannelID.getPartyID()),
                    Collections.emptyList()
                )
            );
        }

        // Component and system share the "party|component" key, with a missing party written as
        // empty; e.g. party "" and component "BS_A" give "|BS_A".
        senderTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TrackedObjectKey(
                    piObjectShortInfo.getAgentId(),
                    TrackedObjectType.COMPONENT,
                    String.format("%s|%s", StringUtils.defaultIfEmpty(senderChannelID.getPartyID(), ""), senderChannelID.getComponentID())
                ),
                Collections.emptyList()
            )
        );

        senderTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TrackedObjectKey(
                    piObjectShortInfo.getAgentId(),
                    TrackedObjectType.SYSTEM,
                    String.format("%s|%s", StringUtils.defaultIfEmpty(senderChannelID.getPartyID(), ""), senderChannelID.getComponentID())
                ),
                Collections.emptyList()
            )
        );

        // Sender channel tags use the channel id's own string form, while receiver channel tags
        // build "party|system|channel" explicitly.
        senderTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TrackedObjectKey(piObjectShortInfo.getAgentId(), TrackedObjectType.CHANNEL, senderChannelID.toString()),
                Collections.emptyList()
            )
        );
    }

    /**
     * Adds the tags of one interface determination, keyed by agent and the determination's name.
     */
    private void collectTagsForInterfaceDetermination(Set<String> receiverTagNames, String agentId, String interfaceDeterminationName) {
        receiverTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TrackedObjectKey(
                    agentId,
                    TrackedObjectType.INTERFACE_DETERMINATION,
                    interfaceDeterminationName
                ),
                Collections.emptyList()
            )
        );
    }

    /**
     * Mirrors the sender lookup for the receiver: party only when non-empty, then system and
     * component on the same "party|system" key, then the channel.
     */
    private void collectTagsForReceiverIntegrationDirectoryObjects(Set<String> receiverTagNames, String agentId, ReceiverData receiverData) {
        if (StringUtils.isNotEmpty(receiverData.getPartyID())) {
            receiverTagNames.addAll(
                trackedObjectKeyToTagNames.getOrDefault(
                    new TrackedObjectKey(
                        agentId,
                        TrackedObjectType.PARTY,
                        receiverData.getPartyID()
                    ),
                    Collections.emptyList()
                )
            );
        }

        receiverTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TrackedObjectKey(
                    agentId,
                    TrackedObjectType.SYSTEM,
                    String.format("%s|%s", StringUtils.defaultIfEmpty(receiverData.getPartyID(), ""), receiverData.getReceiverSystem())
                ),
                Collections.emptyList()
            )
        );

        receiverTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TrackedObjectKey(
                    agentId,
                    TrackedObjectType.COMPONENT,
                    String.format("%s|%s", StringUtils.defaultIfEmpty(receiverData.getPartyID(), ""), receiverData.getReceiverSystem())
                ),
                Collections.emptyList()
            )
        );

        // E.g. party "P1", system "BS_B" and channel "CC_Y" give the key "P1|BS_B|CC_Y"; without a
        // party it becomes "|BS_B|CC_Y".
        receiverTagNames.addAll(
            trackedObjectKeyToTagNames.getOrDefault(
                new TrackedObjectKey(
                    agentId,
                    TrackedObjectType.CHANNEL,
                    String.format(
                        "%s|%s|%s",
                        StringUtils.defaultIfEmpty(receiverData.getPartyID(), ""),
                        receiverData.getReceiverSystem(),
                        receiverData.getReceiverChannel()
                    )
                ),
                Collections.emptyList()
            )
        );
    }

    /**
     * The operation mapping is reduced to a short info so it is tagged through its group id, like
     * all other design objects.
     */
    private void collectTagsForESRObjects(
        Set<String> receiverTagNames,
        TrackedObject operationMapping,
        List<TrackedObjectShortInfo> mappingPrograms,
        List<TrackedObjectShortInfo> functionLibraries,
        Set<TrackedObjectShortInfo> importedArchives,
        Set<TrackedObjectShortInfo> functionModules,
        List<TrackedObjectShortInfo> externalMessages,
        List<TrackedObjectShortInfo> externalDefinitions
    ) {
        collectTagsForOperationMappingAndMappingPrograms(
            receiverTagNames, operationMapping.toTrackedObjectShortInfo(), mappingPrograms
        );
        collectTagsByGroupId(receiverTagNames, functionLibraries);
        collectTagsByGroupId(receiverTagNames, importedArchives);
        collectTagsByGroupId(receiverTagNames, functionModules);
        collectTagsByGroupId(receiverTagNames, externalMessages);
        collectTagsByGroupId(receiverTagNames, externalDefinitions);
    }

    private void collectTagsForOperationMappingAndMappingPrograms(
        Set<String> tagNames, TrackedObjectShortInfo operationMapping, List<TrackedObjectShortInfo> mappingPrograms
    ) {
        collectTagsByGroupId(tagNames, Collections.singleton(operationMapping));
        collectTagsByGroupId(tagNames, mappingPrograms);
    }

    /**
     * Looks tags up by group id, not by agent and name, so objects in the same group share their
     * tags.
     */
    private void collectTagsByGroupId(Set<String> tagNames, Collection<TrackedObjectShortInfo> trackedObjectShortInfoList) {
        for (TrackedObjectShortInfo trackedObjectShortInfo : trackedObjectShortInfoList) {
            tagNames.addAll(
                trackedObjectGroupIdToTagNames.getOrDefault(trackedObjectShortInfo.getGroupId(), Collections.emptyList())
            );
        }
    }

    /**
     * Returns an empty list for a receiver determination with no dual stack data and for objects
     * with no outbound processing list, which sends the caller to the mapping-only path.
     */
    private List<ReceiverData> getDataForEachReceiver(
        DualStackData dualstackData, PiObjectShortInfo piObjectShortInfo, ProIntegrationObjectData proIntegrationObjectData
    ) {
        List<ReceiverData> receiverDataList = new ArrayList<>();
        IntegrationObjectType objectType = piObjectShortInfo.getObjectType();
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType)) {
            if (dualstackData != null) {
                Map<IntegrationObject, InterfaceDetermination> receiverAgreementToInterfaceDeterminationMap =
                    buildReceiverAgreementToInterfaceDeterminationMap(dualstackData);
                return prepareReceiverDataForReceiverDetermination(receiverAgreementToInterfaceDeterminationMap, dualstackData);
            }
        } else {
            ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
            Set<ChannelInfo> receiverChannelSet = deserializedAdditionalData.getReceiverChannels();
            List<OutboundProcessing> outboundProcessingList = deserializedAdditionalData.getOutboundProcessingList();
            if (outboundProcessingList == null) {
                return receiverDataList;
            }
            // Groups outbound processings by their channel id; Collectors.groupingBy throws a
            // NullPointerException if any processing has no channel.
            Map<CommunicationChannelID, List<OutboundProcessing>> channelIdToOutboundProcessingsMap =
                outboundProcessingList.stream()
                                      .collect(Collectors.groupingBy(OutboundProcessing::getCommunicationChannel));

            List<ReceiverInterfaces> receiverInterfacesList = deserializedAdditionalData.getReceiverInterfacesList();
            return prepareReceiverData(receiverChannelSet, receiverInterfacesList, channelIdToOutboundProcessingsMap);
        }
        return receiverDataList;
    }

    /**
     * Builds one entry per channel of each receiver agreement; all channels of one agreement share
     * its matched interface determination, so the names list holds zero or one element.
     */
    private List<ReceiverData> prepareReceiverDataForReceiverDetermination(
        Map<IntegrationObject, InterfaceDetermination> receiverAgreementToInterfaceDeterminationMap,
        DualStackData dualStackData
    ) {
        List<ReceiverData> receiverDataList = new ArrayList<>();
        for (IntegrationObject receiverAgreement : CollectionUtils.emptyIfNull(dualStackData.getReceiverAgreements())) {
            ProIntegrationObjectData receiverAgreementProIntegrationObjectData =
                receiverAgreement.getConcreteObjectData(ProIntegrationObjectData.class);
            Set<ChannelInfo> receiverChannelSet =
                receiverAgreementProIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels();
            for (ChannelInfo channelInfo : CollectionUtils.emptyIfNull(receiverChannelSet)) {
                String channelID = channelInfo.getChannelID().getChannelID();
                String partyID = channelInfo.getChannelID().getPartyID();
                String componentID = channelInfo.getChannelID().getComponentID();
                String adapterType = channelInfo.getAdapterType().getTitle();
                List<String> interfaceDeterminationNames = new ArrayList<>();
                // The lookup uses the same agreement instances the map was built from in
                // buildReceiverAgreementToInterfaceDeterminationMap.
                InterfaceDetermination interfaceDetermination =
                    receiverAgreementToInterfaceDeterminationMap.get(receiverAgreement);
                if (interfaceDetermination != null) {
                    interfaceDeterminationNames.add(interfaceDetermination.getInterfaceDeterminationID().toString());
                }
                ReceiverData receiverData = new ReceiverData();

                receiverData.setChannelID(channelInfo.getChannelID());
                receiverData.setPartyID(partyID);
                receiverData.setReceiverSystem(componentID);
                receiverData.setReceiverChannel(channelID);
                receiverData.setReceiverType(adapterType);
                receiverData.setReceiverModules(buildChannelModulesCellValue(channelInfo));
                receiverData.setAdapterConfiguration(buildAdapterConfigurationCellValue(channelInfo));
                receiverData.setMessageProtocol(channelInfo.getMessageProtocol());
                receiverData.setTransportProtocol(channelInfo.getTransportProtocol());
                receiverData.setInterfaceDeterminationNames(interfaceDeterminationNames);
                receiverDataList.add(receiverData);
            }
        }
        return receiverDataList;
    }

    /**
     * Builds one entry per receiver channel with the channel's ids, adapter data and protocols,
     * then attaches interfaces and mappings from the outbound processings for that channel.
     */
    private List<ReceiverData> prepareReceiverData(
        Set<ChannelInfo> receiverChannelSet,
        List<ReceiverInterfaces> receiverInterfacesList,
        Map<CommunicationChannelID, List<OutboundProcessing>> channelIdToOutboundProcessingsMap
    ) {
        List<ReceiverData> receiverDataList = new ArrayList<>();
        if (receiverChannelSet == null) {
            return receiverDataList;
        }

        for (ChannelInfo channelInfo : receiverChannelSet) {
            CommunicationChannelID channelID = channelInfo.getChannelID();
            ReceiverData receiverData = new ReceiverData();
            receiverData.setChannelID(channelID);
            receiverData.setPartyID(channelID.getPartyID());
            receiverData.setReceiverSystem(channelID.getComponentID());
            receiverData.setReceiverChannel(channelID.getChannelID());
            receiverData.setReceiverType(channelInfo.getAdapterType().getTitle());
            receiverData.setReceiverModules(buildChannelModulesCellValue(channelInfo));
            receiverData.setAdapterConfiguration(buildAdapterConfigurationCellValue(channelInfo));
            receiverData.setMessageProtocol(channelInfo.getMessageProtocol());
            receiverData.setTransportProtocol(channelInfo.getTransportProtocol());

            enrichReceiverDataWithOperationsAndInterfaceInfo(
                receiverData, channelIdToOutboundProcessingsMap, receiverInterfacesList, channelID
            );
            receiverDataList.add(receiverData);
        }
        return receiverDataList;
    }

    /**
     * For each outbound processing of this channel, keeps the rules of its receiver whose
     * interfaces include the processing's receiver interface, collects those rules' interfaces,
     * and turns each rule with a mapping into an operation mapping item.
     */
    private void enrichReceiverDataWithOperationsAndInterfaceInfo(
        ReceiverData receiverData,
        Map<CommunicationChannelID, List<OutboundProcessing>> channelIdToOutboundProcessingsMap,
        List<ReceiverInterfaces> receiverInterfacesList, CommunicationChannelID channelID
    ) {
        List<ReceiverData.OperationMappingItem> operationMappingItems = new ArrayList<>();
        List<DesignObjectID> receiverInterfaces = new ArrayList<>();
        List<OutboundProcessing> outboundProcessings = channelIdToOutboundProcessingsMap.get(channelID);
        // Empty lists are attached first, so the receiver data holds non-null interface and
        // mapping lists even when no processing or rule matches.
        receiverData.setReceiverInterfaces(receiverInterfaces);
        receiverData.setOperationMappingItems(operationMappingItems);

        if (outboundProcessings != null && receiverInterfacesList != null) {
            for (OutboundProcessing outboundProcessing : outboundProcessings) {
                CommunicationComponentID receiverFromOutboundProcessing = outboundProcessing.getReceiver();
                DesignObjectID receiverInterfaceFromOutboundProcessing = outboundProcessing.getReceiverInterface();
                // Receiver entries are matched to the processing by equal receiver component ids.
                List<ReceiverInterfaces> receiverInterfacesForOutbound = receiverInterfacesList.stream()
                                                                                               .filter(receiverInterface ->
                                                                                                   receiverInterface.getReceiver()
                                                                                                                    .equals(
                                                                                                                        receiverFromOutboundProcessing
                                                                                                                    )
                                                                                               )
                                                                                               .collect(Collectors.toList());
                // Rules are collected into a set, so a rule reached through several matching
                // receiver entries produces only one mapping item.
                Set<IntegratedConfigurationReceiverInterfaceRule> rules = new HashSet<>();
                for (ReceiverInterfaces receiverInterface : receiverInterfacesForOutbound) {
                    rules.addAll(
                        receiverInterface
                            .getReceiverInterfaceRule()
                            .stream()
                            .filter(rule ->
                                rule.getInterface().contains(receiverInterfaceFromOutboundProcessing)
                            )
                            .collect(Collectors.toSet())
                    );
                }
                List<DesignObjectID> interfaces = rules.stream()
                                                       .flatMap(rule -> rule.getInterface().stream())
                                                       .collect(Collectors.toList());
                receiverInterfaces.addAll(interfaces);

                for (IntegratedConfigurationReceiverInterfaceRule rule : rules) {
                    // Rules without a mapping still add their interfaces above but yield no
                    // operation mapping item.
                    if (rule.getMapping() == null) {
                        continue;
                    }
                    ReceiverData.OperationMappingItem operationMappingItem = new ReceiverData.OperationMappingItem();
                    operationMappingItem.setName(TrackedObject.extractNameAndTrimDashesInGuid(rule.getMapping()));

                    MappingParameters mappingParameters = rule.getMappingParameters();
                    if (mappingParameters != null) {
                        List<ReceiverData.OperationMappingParameterWithValue> operationMappingParameters =
                            new ArrayList<>();
                        // The fixed type strings set here decide the formatting later:
                        // "xsd:integer" and "xsd:string" print plainly, "channel" gets its
                        // resolved type shown.
                        for (IntegerProperty integerProperty : mappingParameters.getInteger()) {
                            operationMappingParameters.add(
                                new ReceiverData.OperationMappingParameterWithValue(
                                    integerProperty.getName(),
                                    "xsd:integer",
                                    integerProperty.getValue()
                                )
                            );
                        }
                        for (RestrictedGenericProperty property : mappingParameters.getString()) {
                            operationMappingParameters.add(
                                new ReceiverData.OperationMappingParameterWithValue(
                                    property.getName(),
                                    "xsd:string",
                                    property.getValue()
                                )
                            );
                        }
                        for (ChannelProperty channelProperty : mappingParameters.getChannel()) {
                            operationMappingParameters.add(
                                new ReceiverData.OperationMappingParameterWithValue(
                                    channelProperty.getName(),
                                    "channel",
                                    channelProperty.getValue()
                                )
                            );
                        }
                        operationMappingItem.setOperationMappingParameters(operationMappingParameters);
                    }
                    operationMappingItems.add(operationMappingItem);
                }
            }
            // Interfaces repeated across processings are removed, keeping first-seen order, and
            // the new list replaces the one attached earlier.
            receiverInterfaces = receiverInterfaces.stream().distinct().collect(Collectors.toList());
            receiverData.setReceiverInterfaces(receiverInterfaces);
        }
    }

    /**
     * An agreement is paired with a matched interface determination when its title equals one of
     * the header ids derived from that determination's rule interfaces; when several
     * determinations match one agreement, the last one processed wins.
     */
    private Map<IntegrationObject, InterfaceDetermination> buildReceiverAgreementToInterfaceDeterminationMap(DualStackData dualStackData) {
        Map<IntegrationObject, InterfaceDetermination> receiverAgreementToInterfaceDetermination = new HashMap<>();
        List<IntegrationObject> receiverAgreements = dualStackData.getReceiverAgreements();
        for (
                MatchedInterfaceDetermination interfaceDetermination : CollectionUtils.emptyIfNull(
                        dualStackData.getMatchedInterfaceDeterminations()
                )
        ) {
            // Every rule interface is widened by ReceiverAgreementMatcher into candidate header
            // ids, and their string forms are what agreement titles are compared against.
            List<String> receiverAgreementTitles = interfaceDetermination.getInterfaceDetermination().getRule().stream()
                                                                         .flatMap(
                                                                                 rule -> CollectionUtils.emptyIfNull(rule.getInterface()).stream()
                                                                         )
                                                                         .flatMap(
                                                                                 receiverInterfaceId -> ReceiverAgreementMatcher
                                                                                         .wildcardCandidates(interfaceDetermination, receiverInterfaceId)
                                                                                         .stream()
                                                                         )
                                                                         .map(MessageHeaderID::toString)
                                                                         .collect(Collectors.toList());
            CollectionUtils.emptyIfNull(receiverAgreements).stream()
                           .filter(
                                   receiverAgreement -> receiverAgreementTitles.contains(receiverAgreement.getTitle())
                           )
                           .forEach(
                                   receiverAgreement -> receiverAgreementToInterfaceDetermination.put(
                                           receiverAgreement,
                                           interfaceDetermination.getInterfaceDetermination()
                                   )
                           );
        }
        return receiverAgreementToInterfaceDetermination;
    }

    /**
     * Failing to read the sender agreement data is logged as a warning and yields null, so the
     * object keeps its other columns instead of failing.
     */
    private ChannelInfo getSenderChannelForReceiverDetermination(DualStackData dualStackData) {
        ChannelInfo senderChannel = null;
        try {
            IntegrationObject senderAgreement = dualStackData.getSenderAgreement();
            if (senderAgreement != null) {
                ProIntegrationObjectData senderAgreementObjectData =
                    senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class);
                senderChannel = senderAgreementObjectData.getDeserializedAdditionalData().getSenderChannel();
            }
        } catch (ApplicationException e) {
            log.warn("Can't resolve sender channel for Receiver Determination: ", e);
        }
        return senderChannel;
    }

    /**
     * Only ICOs get per-mapping rows here, found through the tracked object id in their additional
     * data; an ICO with no mappings writes nothing, leaving the caller's fallback row, and any
     * other type writes the base row once.
     */
    private void addRowForEachOperationMapping(
        PiObjectShortInfo piObjectShortInfo,
        ProIntegrationObjectData piObjectData,
        Map<MigrationOverviewReportColumn, String> overviewValues
    ) {
        if (IntegrationObjectType.ICO.equals(piObjectShortInfo.getObjectType())) {
            List<TrackedObjectShortInfo> operationMappings = icoOrInterfaceDeterminationIdToOperationMappings.getOrDefault(
                piObjectData.getDeserializedAdditionalData().getTrackedObjectId(), Collections.emptyList()
            );
            for (TrackedObjectShortInfo operationMapping : operationMappings) {
                List<TrackedObjectShortInfo> mappingPrograms =
                    operationMappingIdToMappingPrograms.getOrDefault(operationMapping.getId(), Collections.emptyList());
                overviewValues.put(MigrationOverviewReportColumn.OPERATION_MAPPING_NAME, replaceSwcIdWithName(operationMapping));
                overviewValues.put(MigrationOverviewReportColumn.OPERATION_MAPPING_CONTENT, buildCellValue(mappingPrograms));
                Set<String> receiverTagNames = new HashSet<>();
                // These rows have no receiver, so the receiver tag cell holds only the tags of the
                // mapping and its programs.
                collectTagsForOperationMappingAndMappingPrograms(receiverTagNames, operationMapping, mappingPrograms);
                overviewValues.put(MigrationOverviewReportColumn.RECEIVER_TAGS, StringUtils.join(receiverTagNames, "\r\n"));
                reportWriter.createOverviewRow(overviewValues);
            }
        } else {
            reportWriter.createOverviewRow(overviewValues);
        }
    }

    /**
     * Concatenates the libraries of every program without removing duplicates; the later cell
     * value and tag sets remove them.
     */
    private List<TrackedObjectShortInfo> getFunctionLibraries(List<TrackedObjectShortInfo> mappingPrograms) {
        List<TrackedObjectShortInfo> functionLibraries = new ArrayList<>();
        for (TrackedObjectShortInfo mappingProgram : mappingPrograms) {
            functionLibraries.addAll(mappingProgramIdToFunctionLibraries.getOrDefault(mappingProgram.getId(), Collections.emptyList()));
        }
        return functionLibraries;
    }

    /**
     * Concatenates the external messages used by the programs, in program order.
     */
    private List<TrackedObjectShortInfo> getExternalMessages(List<TrackedObjectShortInfo> mappingPrograms) {
        List<TrackedObjectShortInfo> externalMessages = new ArrayList<>();
        for (TrackedObjectShortInfo mappingProgram : mappingPrograms) {
            externalMessages.addAll(mappingProgramIdToExternalMessages.getOrDefault(mappingProgram.getId(), Collections.emptyList()));
        }
        return externalMessages;
    }

    /**
     * Concatenates the definitions referenced by each external message, in message order.
     */
    private List<TrackedObjectShortInfo> getExternalDefinitions(List<TrackedObjectShortInfo> externalMessages) {
        List<TrackedObjectShortInfo> externalDefinitions = new ArrayList<>();
        for (TrackedObjectShortInfo externalMessage : externalMessages) {
            externalDefinitions.addAll(
                externalMessageIdToExternalDefinitions.getOrDefault(externalMessage.getId(), Collections.emptyList())
            );
        }
        return externalDefinitions;
    }

    /**
     * Mapping programs of the archive program type count as archive sources alongside the function
     * libraries; a LinkedHashSet removes duplicates while keeping first-seen order, libraries
     * first.
     */
    private Set<TrackedObjectShortInfo> getImportedArchives(
        List<TrackedObjectShortInfo> mappingPrograms, List<TrackedObjectShortInfo> functionLibraries
    ) {
        List<TrackedObjectShortInfo> archivePrograms = mappingPrograms.stream().filter(
            mappingProgram -> mappingProgram.getTrackedObjectType().equals(TrackedObjectType.ARCHIVE_PROGRAM)
        ).collect(Collectors.toList());
        Set<TrackedObjectShortInfo> importedArchives = new LinkedHashSet<>();
        for (TrackedObjectShortInfo functionLibrary : functionLibraries) {
            importedArchives.addAll(functionLibraryIdToImportedArchives.getOrDefault(functionLibrary.getId(), Collections.emptyList()));
        }
        for (TrackedObjectShortInfo archiveProgram : archivePrograms) {
            importedArchives.addAll(archiveProgramIdToImportedArchives.getOrDefault(archiveProgram.getId(), Collections.emptyList()));
        }
        return importedArchives;
    }

    /**
     * Lines are parameter strings, then an RFC block, then a multiplicity note. E.g. parameter "a
     * = 5", module "Z_FM|x" and multiplicity "1:n" give "a = 5", "RFC functions: ", "Z_FM" and
     * "Multiplicity of the operation mapping is 1:n", joined by CRLF.
     */
    private String buildMappingChallengesCellValue(
        ReceiverData.OperationMappingItem operationMappingItem, Set<TrackedObjectShortInfo> functionModules
    ) {
        String functionModulesForMappings = getFunctionModulesAsString(functionModules);
        List<String> mappingChallengesList = new ArrayList<>(operationMappingItem.getOperationMappingParameterHumanReadableStrings());
        if (StringUtils.isNotEmpty(functionModulesForMappings)) {
            mappingChallengesList.add(String.format("RFC functions: %s%s", "\r\n", functionModulesForMappings));
        }
        // Any multiplicity other than exactly "1:1", including a missing one, adds the note.
        if (!"1:1".equals(operationMappingItem.getMultiplicity())) {
            mappingChallengesList.add(String.format("Multiplicity of the operation mapping is %s", operationMappingItem.getMultiplicity()));
        }
        return String.join("\r\n", mappingChallengesList);
    }

    /**
     * Keeps only the part before the first "|" of each name and drops repeats; the order follows
     * the HashSet, so it is not fixed.
     */
    private String getFunctionModulesAsString(Set<TrackedObjectShortInfo> functionModules) {
        return functionModules.stream()
                              .map(shortInfo -> getNameFromObjectName(shortInfo.getName()))
                              .distinct()
                              .collect(Collectors.joining("\r\n"));
    }

    /**
     * A HashSet merges modules shared by several programs into one entry.
     */
    private Set<TrackedObjectShortInfo> getFunctionModules(List<TrackedObjectShortInfo> mappingPrograms) {
        Set<TrackedObjectShortInfo> functionModules = new HashSet<>();
        for (TrackedObjectShortInfo mappingProgram : mappingPrograms) {
            functionModules.addAll(mappingProgramIdToFunctionModules.getOrDefault(mappingProgram.getId(), Collections.emptyList()));
        }
        return functionModules;
    }

    /**
     * Returns an empty string when the channel has no custom or EDI steps, otherwise one module
     * name per line.
     */
    private String buildChannelModulesCellValue(ChannelInfo channel) {
        String senderModules = "";
        List<String> ignoredModules = Arrays.asList(
            "IDocOutboundModuleBean",
            "ModuleProcessorExitBean",
            "sap.com/com.sap.aii.adapter.http/HttpAdapterBean"
        );
        List<ProcessStep> customOrEdiProcessSteps = channel.getCustomOrEdiProcessSteps();
        if (Objects.nonNull(customOrEdiProcessSteps)) {
            // The "localejbs/" prefix is removed before the ignore check, so
            // "localejbs/ModuleProcessorExitBean" is dropped while "localejbs/CustomBean" is shown
            // as "CustomBean".
            senderModules = customOrEdiProcessSteps.stream()
                                                   .map(ProcessStep::getModuleName)
                                                   .map(name -> {
                                                       if (name.startsWith("localejbs/")) {
                                                           return name.split("localejbs/")[1];
                                                       }
                                                       return name;
                                                   })
                                                   .filter(name -> !ignoredModules.contains(name))
                                                   .collect(Collectors.joining("\r\n"));
        }
        return senderModules;
    }

    /**
     * Each object's name shows the software component name instead of its id; repeats left after
     * that replacement are removed and one name is written per line.
     */
    private String buildCellValue(Collection<TrackedObjectShortInfo> mappingPrograms) {
        return mappingPrograms.stream()
                              .map(this::replaceSwcIdWithName)
                              .distinct()
                              .collect(Collectors.joining("\r\n"));
    }

    /**
     * Writes one "key = value" line per default adapter attribute, in the map's iteration order.
     */
    private String buildAdapterConfigurationCellValue(ChannelInfo channelInfo) {
        return channelInfo.getDefaultAdapterSpecificAttributes().entrySet().stream()
                          .map(entry -> String.format("%s = %s", entry.getKey(), entry.getValue()))
                          .collect(Collectors.joining("\r\n"));

    }

    /**
     * Returns the text before the first "|", e.g. "Z_FM|abc" gives "Z_FM"; a name without "|"
     * comes back whole.
     */
    private String getNameFromObjectName(String objectName) {
        String[] nameParts = objectName.split("\\|");
        // String.split drops trailing empty parts, so a name made only of "|" characters splits
        // into nothing and is returned unchanged.
        if (nameParts.length == 0) {
            return objectName;
        }
        return nameParts[0];
    }

    /**
     * Returns the last non-empty part, e.g. "OM_A|urn:ns|1234" gives "1234"; trailing empty parts
     * are dropped, so "a|b|" gives "b".
     */
    private String getSwcIdFromObjectName(String objectName) {
        String[] nameParts = objectName.split("\\|");
        if (nameParts.length == 0) {
            return objectName;
        }
        return nameParts[nameParts.length - 1];
    }

    private String replaceSwcIdWithName(TrackedObject trackedObject) {
        return replaceSwcIdWithName(trackedObject.getName(), trackedObject.getSwcName());
    }

    private String replaceSwcIdWithName(TrackedObjectShortInfo trackedObjectShortInfo) {
        return replaceSwcIdWithName(trackedObjectShortInfo.getName(), trackedObjectShortInfo.getSwcName());
    }

    /**
     * Every occurrence of the last "|" part is replaced, e.g. "OM_A|urn:ns|1234" with "SWC_1"
     * gives "OM_A|urn:ns|SWC_1"; a name without "|" is replaced entirely. String.replace throws
     * when swcName is null.
     */
    private String replaceSwcIdWithName(String name, String swcName) {
        String swcId = getSwcIdFromObjectName(name);
        return name.replace(swcId, swcName);
    }

    /**
     * A record, so equals and hashCode cover both fields; this lets sets of interfaces be
     * intersected by namespace and name.
     */
    public record InterfaceDetails(String serviceInterfaceNamespace, String serviceInterfaceName) {}
}
