/*
 * Runs a fixed sequence of one-time data rewrites when the Spring context creates this bean. Each
 * step reads a Property flag for the default organization and does its work only while the flag is
 * missing or exactly "false". As its last action it writes "true" through updateProperty inside
 * the same transaction, so the data changes and the flag commit or roll back together. Steps load
 * records through batch-qualified mappers, change columns or serialized additional data, and write
 * them back. A step that throws is logged and leaves its flag unset, so it runs again on the next
 * start.
 */
package com.garravan.irt.service;

import com.garravan.commons.DocumentHelper;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.ProTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.ProTrackedObjectsFactory;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageMonitorFilterSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.projection.IntegrationPackageData;
import com.garravan.irt.common.model.projection.PairOfStringAndMessageMonitorFilterStatus;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.projection.TripleOfStrings;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.ExternalIntegrationMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.MessageMonitorFilterMapper;
import com.garravan.irt.dao.ProIntegrationObjectDataMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.UserRoleMapper;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RuleDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.migration.Migration_2108_Mapper;
import com.garravan.irt.dao.migration.Migration_2_11_Mapper;
import com.garravan.irt.dao.migration.Migration_2_13_Mapper;
import com.garravan.irt.dao.migration.Migration_2_15_Mapper;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.pro.integration.util.ChannelInfoUtils;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.dom4j.tree.DefaultElement;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.ObjectMapper;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMapFromList;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;

/**
 * Service that contains the methods that make custom changes in IRT during Application startup
 */
@Slf4j
@Service
public class IrtCustomChangesService {

    /**
     * Each constant is the stored name of a Property flag for the default organization. The string
     * value, not the identifier, is what gets looked up. Changing a value therefore makes its step
     * run again on the next start, against data that has already been rewritten.
     */
    private static final String MESSAGE_ADDITIONAL_DATA_FORMAT_IS_CHANGED = "messageAdditionalDataFormatIsChanged";
    private static final String PRO_INTEGRATION_OBJECT_DATA_ADDED_FIELD_UPDATE_CHANNELS_WITH_PASSWORD =
        "proIntegrationObjectDataAddedFieldUpdateChannelsWithPassword";
    private static final String IRT_ADMIN_USER_ROLE_IS_TRIED_TO_BE_ADDED_FOR_CURRENT_SUPERUSER = "irtAdminUserRoleIsTriedToBeAddedForCurrentSuperuser";
    private static final String CHANNEL_INFO_HAS_CUSTOM_MODULES_PROPERTY_IS_INITIALIZED = "channelInfoHasCustomModulesPropertyIsInitialized";
    private static final String TRACE_MESSAGE_PROPERTIES_FORMAT_FOR_CPI_IS_CHANGED = "traceMessagePropertiesFormatForCpiIsChanged";
    private static final String RULE_EMAIL_IS_MIGRATED = "ruleEmailIsMigrated";
    private static final String TICKET_TO_TRACKED_OBJECT_IS_UPDATED = "ticketToTrackedObjectIsUpdated";
    private static final String TRACKED_OBJECT_REVISION_IS_CALCULATED = "trackedObjectRevisionIsCalculated";
    private static final String CPI_IFLOW_TRACKED_OBJECT_NEED_TO_UPDATE_FORCIBLY_FLAG_IS_SET = "cpiIflowTrackedObjectNeedToUpdateForciblyFlagIsSet";
    private static final String TEST_RUN_RESULT_EXTERNAL_MESSAGE_ID_IS_MIGRATED = "testRunResultExternalMessageIdIsMigrated";
    private static final String WILDCARD_COMPONENT_NAMES_IN_CHANNEL_LINKS_ARE_MIGRATED = "wildcardComponentNamesInChannelLinksAreMigrated";
    private static final String WRONG_BUSINESS_SYSTEM_OBJECT_TYPE_IN_CHANNEL_LINKS_ARE_FIXED = "wrongBusinessSystemObjectTypesInChannelLinksAreFixed";
    private static final String TRANSPORT_TICKET_ID_MIGRATED = "transportTicketIdMigrated";
    private static final String TECHNICAL_TRANSPORT_ID_FILLED = "technicalTransportIdFilled";
    private static final String FOLDER_PATH_IS_INITIALIZED = "folderPathIsInitialized";
    private static final String TRACKED_OBJECT_HASH_IS_INITIALIZED = "trackedObjectHashIsInitialized";
    private static final String TRACKED_OBJECT_EXTERNAL_ID_CHANGED = "trackedObjectExternalIdChanged";
    private static final String MESSAGE_MONITOR_FILTER_STATUS_MOVED_TO_ADDITIONAL_DATA = "messageMonitorFilterStatusMovedToAdditionalData";
    private static final String PAYLOAD_IDS_FOR_TRACKED_OBJECTS_CHANGED = "payloadIdsForTrackedObjectsChanged";
    private static final String CPI_INTEGRATION_PACKAGE_DATA_ARE_MIGRATED = "cpiIntegrationPackageDataAreMigrated";
    private static final String IFLOW_DISPLAYED_NAME_MOVED_TO_DISPLAYED_NAME = "iFlowDisplayedNameMovedToDisplayedName";
    private static final String LANDSCAPE_ID_IS_SET_FOR_TRANSPORT = "landscapeIdIsSetForTransport";
    private static final String TRACKED_OBJECT_EXTERNAL_VERSION_ID_IS_SET = "trackedObjectExternalVersionIdIsSet";
    private static final String TEST_RUN_ADDITIONAL_DATA_IS_MIGRATED_TO_THE_MODEL = "testRunAdditionalDataIsMigratedToTheModel";
    private static final String TEST_CASE_ADDITIONAL_DATA_IS_MIGRATED_TO_THE_MODEL = "testCaseAdditionalDataIsMigratedToTheModel";
    private static final String INTEGRATION_OBJECT_TITLE_IS_MIGRATED_TO_THE_MODEL = "integrationObjectTitleIsMigratedToTheModel";
    private static final String EXTERNAL_TICKET_ID_IS_MIGRATED_TO_THE_MODEL = "externalTicketIdIsMigratedToTheModel";
    private static final String CHANNELS_FILTER_FOR_MODULES_UPDATE_FIELD_IS_INITIALIZED = "channelsFilterForModulesUpdateFieldIsInitialized";
    private static final String CPI_INTEGRATION_OBJECT_DATA_RUN_STEPS_FILTER_IS_INITIALIZED = "cpiIntegrationObjectDataRunStepsFilterIsInitialized";
    private static final String LINKED_TRACKED_OBJECT_EXTERNAL_VERSION_IDS_FOR_PRO_CHILD_OBJECTS_ARE_UPDATED =
        "linkedTrackedObjectExternalVersionIdsForProChildObjectsAreUpdated";
    private static final String KEY_VALUE_MAPPING_NAME_IN_API_POLICIES_IS_INITIALIZED = "keyValueMappingNameInApiPoliciesIsInitialized";
    private static final String DEPRECATED_RECORDING_PARAMETERS_ARE_MIGRATED = "deprecatedRecordingParametersAreMigrated";
    private static final String COMPARISON_SETTINGS_DATA_AGENT_PLATFORM_IS_INITIALIZED = "comparisonSettingsDataAgentPlatformIsInitialized";
    private static final String FILE_TYPE_AND_ENCODING_OF_MESSAGE_PAYLOADS_ARE_INITIALIZED = "fileTypeAndEncodingOfMessagePayloadsAreInitialized";
    private static final String RULES_ADDITIONAL_DATA_IS_FIXED = "rulesAdditionalDataIsFixed";
    /**
     * The stored name says "ResultsWereUpdated" while the identifier says RESULT_STATUSES. Only
     * the string value is used for the lookup, so the two differ without effect.
     */
    private static final String MESSAGE_RUNS_WERE_CREATED_AND_RESULT_STATUSES_WERE_UPDATED_FOR_UNFINISHED_TEST_RUN_RESULTS =
        "messageRunsWereCreatedAndResultsWereUpdatedForUnfinishedTestRunResults";

    /**
     * Injected from organization.default.id. Every flag is read and written for this organization,
     * and most searches are scoped to it. A few steps instead build criteria from each agent's own
     * organization id.
     */
    private final String defaultOrganizationId;
    /**
     * This mapper, userMapper and userRoleMapper are the only non-batch mappers here, and only the
     * IRT admin role step uses them. That step passes this mapper to updateProperty, so its flag
     * is read and written through the same bean.
     */
    private final PropertyMapper propertyMapper;
    private final PropertyMapper batchPropertyMapper;
    private final MessageMapper batchMessageMapper;
    private final TestRunResultMapper batchTestRunResultMapper;
    private final UserMapper userMapper;
    private final UserRoleMapper userRoleMapper;
    private final ProIntegrationObjectDataMapper batchProIntegrationObjectDataMapper;
    private final TrackedObjectsMapper batchTrackedObjectsMapper;
    private final BlobStoreEntryMapper batchBlobStoreEntryMapper;
    /**
     * Each step wraps its work in a new TransactionTemplate on this manager. That gives one
     * transaction per step rather than one for the whole startup sequence.
     */
    private final PlatformTransactionManager platformTransactionManager;
    private final AgentMapper batchAgentMapper;
    private final IntegrationObjectMapper batchIntegrationObjectMapper;
    private final TestCaseMapper batchTestCaseMapper;
    private final RecordingRequestMapper batchRecordingRequestMapper;
    private final TestRunMapper batchTestRunMapper;
    private final RuleMapper batchRuleMapper;
    private final ExternalIntegrationMapper batchExternalIntegrationMapper;
    private final TicketMapper batchTicketMapper;
    private final MessageDataService messageDataService;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final TransportDao transportDao;
    private final ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper;
    private final RuleDao ruleDao;
    private final Migration_2_11_Mapper batchMigration_2_11_mapper;
    private final Migration_2_13_Mapper batchMigration_2_13_mapper;
    private final Migration_2_15_Mapper batchMigration_2_15_mapper;
    private final Migration_2108_Mapper batchMigration_2108_Mapper;
    private final MessageRunDao messageRunDao;
    /**
     * Injected from irt.config.transport-id-prefix and joined with a running number to build
     * technical transport ids.
     */
    private final String transportIdPrefix;
    private final MessageMonitorFilterMapper batchMessageMonitorFilterMapper;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final ProTrackedObjectSynchronizationService proTrackedObjectSynchronizationService;
    /**
     * Used only to unwrap rule additional data that is stored as a quoted JSON string.
     */
    private final ObjectMapper jsonObjectMapper;

    public IrtCustomChangesService(
        @Value("${organization.default.id}") String defaultOrganizationId,
        PropertyMapper propertyMapper,
        @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
        @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
        @Qualifier("batchTestRunResultMapper") TestRunResultMapper batchTestRunResultMapper,
        UserMapper userMapper,
        UserRoleMapper userRoleMapper,
        @Qualifier("batchProIntegrationObjectDataMapper") ProIntegrationObjectDataMapper batchProIntegrationObjectDataMapper,
        @Qualifier("batchTrackedObjectsMapper") TrackedObjectsMapper batchTrackedObjectsMapper,
        @Qualifier("batchBlobStoreEntryMapper") BlobStoreEntryMapper batchBlobStoreEntryMapper,
        @Qualifier("transactionManager") PlatformTransactionManager platformTransactionManager,
        @Qualifier("batchAgentMapper") AgentMapper batchAgentMapper,
        @Qualifier("batchIntegrationObjectMapper") IntegrationObjectMapper batchIntegrationObjectMapper,
        @Qualifier("batchTestCaseMapper") TestCaseMapper batchTestCaseMapper,
        @Qualifier("batchRecordingRequestMapper") RecordingRequestMapper batchRecordingRequestMapper,
        @Qualifier("batchTestRunMapper") TestRunMapper batchTestRunMapper,
        @Qualifier("batchRuleMapper") RuleMapper batchRuleMapper,
        @Qualifier("batchExternalIntegrationMapper") ExternalIntegrationMapper batchExternalIntegrationMapper,
        @Qualifier("batchTicketMapper") TicketMapper batchTicketMapper,
        MessageDataService messageDataService,
        IntegrationObjectSearchService integrationObjectSearchService,
        TransportDao transportDao,
        @Qualifier("batchExternalConfigurationStoreEntryMapper") ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper,
        RuleDao ruleDao,
        @Qualifier("batchMigration_2_11_Mapper") Migration_2_11_Mapper batchMigration_2_11_mapper,
        @Qualifier("batchMigration_2_13_Mapper") Migration_2_13_Mapper batchMigration_2_13_mapper,
        @Qualifier("batchMigration_2_15_Mapper") Migration_2_15_Mapper batchMigration_2_15_mapper,
        @Qualifier("batchMigration_2108_Mapper") Migration_2108_Mapper batchMigration_2108_Mapper,
        MessageRunDao messageRunDao,
        @Value("${irt.config.transport-id-prefix}") String transportIdPrefix,
        @Qualifier("batchMessageMonitorFilterMapper") MessageMonitorFilterMapper batchMessageMonitorFilterMapper,
        TrackedObjectSearchService trackedObjectSearchService,
        ProTrackedObjectSynchronizationService proTrackedObjectSynchronizationService,
        ObjectMapper jsonObjectMapper
    ) {
        this.defaultOrganizationId = defaultOrganizationId;
        this.propertyMapper = propertyMapper;
        this.batchPropertyMapper = batchPropertyMapper;
        this.batchMessageMapper = batchMessageMapper;
        this.batchTestRunResultMapper = batchTestRunResultMapper;
        this.userMapper = userMapper;
        this.userRoleMapper = userRoleMapper;
        this.batchProIntegrationObjectDataMapper = batchProIntegrationObjectDataMapper;
        this.batchTrackedObjectsMapper = batchTrackedObjectsMapper;
        this.batchBlobStoreEntryMapper = batchBlobStoreEntryMapper;
        this.platformTransactionManager = platformTransactionManager;
        this.batchAgentMapper = batchAgentMapper;
        this.batchIntegrationObjectMapper = batchIntegrationObjectMapper;
        this.batchTestCaseMapper = batchTestCaseMapper;
        this.batchRecordingRequestMapper = batchRecordingRequestMapper;
        this.batchTestRunMapper = batchTestRunMapper;
        this.batchRuleMapper = batchRuleMapper;
        this.batchExternalIntegrationMapper = batchExternalIntegrationMapper;
        this.batchTicketMapper = batchTicketMapper;
        this.messageDataService = messageDataService;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.transportDao = transportDao;
        this.batchExternalConfigurationStoreEntryMapper = batchExternalConfigurationStoreEntryMapper;
        this.ruleDao = ruleDao;
        this.batchMigration_2_11_mapper = batchMigration_2_11_mapper;
        this.batchMigration_2_13_mapper = batchMigration_2_13_mapper;
        this.batchMigration_2_15_mapper = batchMigration_2_15_mapper;
        this.batchMigration_2108_Mapper = batchMigration_2108_Mapper;
        this.messageRunDao = messageRunDao;
        this.transportIdPrefix = transportIdPrefix;
        this.batchMessageMonitorFilterMapper = batchMessageMonitorFilterMapper;
        this.proTrackedObjectSynchronizationService = proTrackedObjectSynchronizationService;
        this.jsonObjectMapper = jsonObjectMapper;
        this.trackedObjectSearchService = trackedObjectSearchService;
    }

    @PostConstruct
    public void executeCustomChanges() {
        log.debug("#executeCustomChanges");
        migrateDataToMessageDataTable();
        addPropertyUpdateChannelsWithPasswordToProAdditionalData();
        addIRTAdminUserRoleToCurrentSuperUserIfNecessary();
        initializeChannelInfoHasCustomModulesProperty();
        changeTraceMessagePropertiesFormatForCpi();
        migrateRuleEmailToExternalIntegration();
        updateTicketToTrackedObject();
        calculateTrackedObjectRevision();
        setNeedToUpdateForciblyFlagForCpiIFlowTrackedObjects();
        migrateTestRunResultExternalMessageId();
        migrateWildcardComponentNamesInChannelLinks();
        fixWrongObjectTypeOfBusinessSystemInChannelLinks();
        migrateTransportTicketId();
        fillTechnicalTransportIdOfExistentTransports();
        initializeFolderPathForDirectoryObjects();
        initializeTrackedObjectHash();
        updateExternalIdForProObjects();
        moveMessageMonitorFilterStatusToAdditionalData();
        updatePayloadIdsForTrackedObjects();
        updatePackageNameForCpiObjectData();
        moveIFlowDisplayedNameToDisplayedName();
        setLandscapeIdForTransport();
        setExternalVersionIdForProObjects();
        migrateTestRunAdditionalDataToTheModel();
        migrateTestCaseAdditionalDataToTheModel();
        migrateIntegrationObjectTitleToTheModel();
        migrateExternalTicketIdToTheModel();
        initializeChannelsFilterForModulesUpdateField();
        updateLinkedTrackedObjectExternalVersionIdsForProChildObjects();
        migrateDeprecatedRecordingParameters();
        initializeRunStepsFilter();
        initializeComparisonSettingsDataAgentPlatform();
        fillKeyValueMappingNameInApiPolicies();
        initializeFileTypeAndEncodingOfMessagePayloads();
        fixRulesAdditionalData();
        createMessageRunsAndUpdateRunStatusesForUnfinishedTestRunResults();
    }

    /**
     * Gives every message and test run result that lacks a message data id a message data record
     * through MessageDataService. It then writes the entity back, so whatever the service set on
     * it is stored. Records that already carry a message data id are left alone.
     */
    private void migrateDataToMessageDataTable() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(defaultOrganizationId, MESSAGE_ADDITIONAL_DATA_FORMAT_IS_CHANGED);
                // This gate is repeated in every step. The work runs only when no flag exists or
                // the flag's value is exactly "false"; any other value, including "true", means
                // the step is done. updateProperty then stores "true" as the last action in the
                // same transaction.
                if (property == null || property.getValue().equals("false")) {
                    List<Message> messages = batchMessageMapper.searchByCriteria(new MessageSearchCriteria(defaultOrganizationId));
                    for (Message message : messages) {
                        if (message.getMessageDataId() == null) {
                            messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(message);
                            batchMessageMapper.update(message);
                        }
                    }

                    // Test run results get the same treatment as messages, using the
                    // result-specific service method.
                    List<TestRunResult> testRunResults = batchTestRunResultMapper.searchByCriteria(new TestRunResultSearchCriteria(defaultOrganizationId));
                    for (TestRunResult testRunResult : testRunResults) {
                        if (testRunResult.getMessageDataId() == null) {
                            messageDataService.insertOrUpdateByTestRunResultAdditionalDataBatchMode(testRunResult);
                            batchTestRunResultMapper.update(testRunResult);
                        }
                    }
                    // Reached only when both loops finish without throwing. An exception in either
                    // loop also rolls back the message data already inserted and leaves the flag
                    // unset.
                    updateProperty(property, MESSAGE_ADDITIONAL_DATA_FORMAT_IS_CHANGED, batchPropertyMapper);

                    log.debug("message additional data structure was updated");
                }
            });

        } catch (Exception e) {
            log.error("Cannot migrateDataToMessageDataTable: ", e);
        }
    }

    /**
     * Sets updateChannelsWithPassword to true in the additional data of every pro integration
     * object data record where the field is absent. Records with an explicit value, including
     * false, are not rewritten.
     */
    private void addPropertyUpdateChannelsWithPasswordToProAdditionalData() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    PRO_INTEGRATION_OBJECT_DATA_ADDED_FIELD_UPDATE_CHANNELS_WITH_PASSWORD
                );
                if (property == null || property.getValue().equals("false")) {
                    List<ProIntegrationObjectData> proIntegrationObjectDataList = batchProIntegrationObjectDataMapper.selectAll();
                    for (ProIntegrationObjectData proIntegrationObjectData : proIntegrationObjectDataList) {
                        // Null means the field was never set. Only those records are re-serialized
                        // and updated, so existing true or false choices survive.
                        if (proIntegrationObjectData.getDeserializedAdditionalData().getUpdateChannelsWithPassword() == null) {
                            proIntegrationObjectData.getDeserializedAdditionalData().setUpdateChannelsWithPassword(true);
                            // serializeAdditionalData turns the changed deserialized object back
                            // into the additional data text before the row is written.
                            proIntegrationObjectData.serializeAdditionalData();
                            batchProIntegrationObjectDataMapper.update(proIntegrationObjectData);
                        }
                    }

                    updateProperty(property, PRO_INTEGRATION_OBJECT_DATA_ADDED_FIELD_UPDATE_CHANNELS_WITH_PASSWORD, batchPropertyMapper);

                    log.debug("field updateChannelsWithPassword was added to pro_object_data additionalData");
                }
            });

        } catch (Exception e) {
            log.error("Cannot addPropertyUpdateChannelsWithPasswordToProAdditionalData: ", e);
        }
    }

    /**
     * Grants the IRT_ADMIN role to at most one user of the default organization. That user is the
     * first, in returned order, who holds IRT_SUPER_USER but not IRT_ADMIN. The flag is written
     * whether or not such a user exists, so the attempt is made only once.
     */
    private void addIRTAdminUserRoleToCurrentSuperUserIfNecessary() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = propertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    IRT_ADMIN_USER_ROLE_IS_TRIED_TO_BE_ADDED_FOR_CURRENT_SUPERUSER
                );
                if (property == null || property.getValue().equals("false")) {
                    // Users are loaded with their role names, so the checks below can test
                    // membership by name.
                    List<User> users = userMapper.getWithRolesByOrganizationId(defaultOrganizationId);

                    for (User user : users) {
                        // Roles are compared as strings from UserRole.getName(), so both enum
                        // names must match the stored role names exactly.
                        if (CollectionUtils.isNotEmpty(user.getUserRoles())
                            && user.getUserRoles().contains(UserRole.IRT_SUPER_USER.getName())
                            && !user.getUserRoles().contains(UserRole.IRT_ADMIN.getName())) {
                            // The role rows are read only after a matching user is found. They are
                            // mapped from name to id to obtain the id of the IRT_ADMIN role for
                            // the link.
                            List<com.garravan.irt.common.model.UserRole> userRoles = userRoleMapper.getAll();
                            Map<String, String> userRoleNameToUserRoleIdMap = buildMapFromList(userRoles, com.garravan.irt.common.model.UserRole::getName, AbstractEntity::getId);
                            userMapper.addLinkToUserRole(user.getId(), userRoleNameToUserRoleIdMap.get(UserRole.IRT_ADMIN.getName()));
                            log.debug("link between current super user and IRTAdmin role was add");
                            // The break limits the grant to the first matching user. Any other
                            // super users without the admin role are left unchanged.
                            break;
                        }
                    }

                    // Uses the non-batch propertyMapper, the same one that read the flag.
                    updateProperty(property, IRT_ADMIN_USER_ROLE_IS_TRIED_TO_BE_ADDED_FOR_CURRENT_SUPERUSER, propertyMapper);
                }
            });

        } catch (Exception e) {
            log.error("Cannot addIRTAdminUserRoleToCurrentSuperUserIfNecessary: ", e);
        }
    }

    /**
     * Handles each pro integration object data record whose sender channel has direction SENDER.
     * It loads the channel's tracked object and payload and decides whether the channel has custom
     * or EDI modules. The result goes into the record's sender channel info and, when present,
     * into the tracked object's channel info.
     */
    private void initializeChannelInfoHasCustomModulesProperty() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    CHANNEL_INFO_HAS_CUSTOM_MODULES_PROPERTY_IS_INITIALIZED
                );
                if (property == null || property.getValue().equals("false")) {
                    List<ProIntegrationObjectData> proIntegrationObjectDataList = batchProIntegrationObjectDataMapper.selectAll();
                    // Cleared by any exception for a single record. The flag is set only while
                    // this stays true, so one failing record makes the whole step run again on the
                    // next start. A missing channel tracked object only produces a warning and
                    // does not clear it.
                    boolean noErrorsOccurredDuringMigration = true;

                    for (ProIntegrationObjectData proIntegrationObjectData : proIntegrationObjectDataList) {
                        try {
                            ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();

                            ChannelInfo senderChannelInfo = deserializedAdditionalData.getSenderChannel();
                            // Records without sender channel info, or whose sender channel info
                            // has a direction other than SENDER, are skipped.
                            if (senderChannelInfo != null && ChannelDirection.SENDER.equals(senderChannelInfo.getDirection())) {
                                TrackedObject channelTrackedObject = batchTrackedObjectsMapper.getById(senderChannelInfo.getTrackedObjectId());
                                if (channelTrackedObject == null) {
                                    log.warn(
                                        "Channel tracked object with id {} ({}) wasn't found for integration object with id {} ({})",
                                        senderChannelInfo.getTrackedObjectId(),
                                        senderChannelInfo.getChannelID(),
                                        proIntegrationObjectData.getId(),
                                        proIntegrationObjectData.getCompressedHeader()
                                    );
                                    // Skipping here leaves this record's sender channel info
                                    // unchanged and does not block the flag.
                                    continue;
                                }

                                // decompress() is called before getPayload(), so the directory
                                // parser receives the decompressed bytes.
                                BlobStoreEntry blobStoreEntry = batchBlobStoreEntryMapper.getById(channelTrackedObject.getPayloadId());
                                blobStoreEntry.decompress();

                                CommunicationChannel communicationChannelModel = IntegrationDirectoryUtils.deserializeCommunicationChannel(blobStoreEntry.getPayload());

                                List<ProcessStep> filteredProcessSteps = new ArrayList<>();
                                // The helper fills the first list with the process steps it keeps;
                                // the second list is passed empty and not read afterwards. The
                                // channel counts as having custom or EDI modules exactly when at
                                // least one step is kept.
                                ChannelInfoUtils.filteredProcessSteps(communicationChannelModel, filteredProcessSteps, new ArrayList<>());

                                senderChannelInfo.setHasCustomOrEdiModules(CollectionUtils.isNotEmpty(filteredProcessSteps));

                                proIntegrationObjectData.serializeAdditionalData();
                                // Writes made for earlier records stay in the step transaction
                                // even if a later record throws, because that exception is caught
                                // inside the loop.
                                batchProIntegrationObjectDataMapper.update(proIntegrationObjectData);

                                // The tracked object holds its own channel info in its additional
                                // data. That copy is updated and written back only if it exists.
                                if (channelTrackedObject.getDeserializedAdditionalData().getChannelInfo() != null) {
                                    channelTrackedObject.getDeserializedAdditionalData().getChannelInfo().setHasCustomOrEdiModules(CollectionUtils.isNotEmpty(filteredProcessSteps));
                                    channelTrackedObject.serializeAdditionalData();
                                    batchTrackedObjectsMapper.update(channelTrackedObject);
                                }
                            }
                        } catch (Exception ex) {
                            // Logs the record id, its compressed header and the root cause
                            // together with the full exception, then moves on to the next record.
                            log.error(String.format("Cannot initialize initializeChannelInfoHasCustomModulesProperty for object proIntegrationObjectData with id %s (%s). Cause: %s",
                                proIntegrationObjectData.getId(), proIntegrationObjectData.getCompressedHeader(), ExceptionUtils.getRootCause(ex)), ex);
                            noErrorsOccurredDuringMigration = false;
                        }
                    }
                    if (noErrorsOccurredDuringMigration) {
                        updateProperty(property, CHANNEL_INFO_HAS_CUSTOM_MODULES_PROPERTY_IS_INITIALIZED, batchPropertyMapper);
                    }
                }
            });

        } catch (Exception ex) {
            log.error("Cannot initializeChannelInfoHasCustomModulesProperty: ", ex);
        }
    }

    /**
     * Rewrites serialized trace message properties for data tied to CPI agents. It collects the
     * integration objects of every CPI agent, then their recording requests and test cases. From
     * those it gathers the messages found through either list, and the results of test runs of
     * those test cases. Each record whose text yields parsed properties is re-serialized and
     * written.
     */
    private void changeTraceMessagePropertiesFormatForCpi() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    TRACE_MESSAGE_PROPERTIES_FORMAT_FOR_CPI_IS_CHANGED
                );
                if (property == null || property.getValue().equals("false")) {
                    // The platform filter narrows the agents to CPI; the criteria start from the
                    // default organization.
                    AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(defaultOrganizationId);
                    agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
                    List<Agent> agents = batchAgentMapper.searchByCriteria(agentSearchCriteria);
                    List<IntegrationObject> integrationObjects = new ArrayList<>();
                    for (Agent agent : agents) {
                        // Integration objects are searched per agent, using the agent's own
                        // organization id and without object data, since only their ids are used
                        // below.
                        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
                        integrationObjectSearchCriteria.setAgentId(agent.getId());
                        integrationObjects.addAll(batchIntegrationObjectMapper.selectWithoutObjectDataByCriteria(integrationObjectSearchCriteria));
                    }
                    // The ids of every collected integration object feed both the recording
                    // request lookup and the test case lookup.
                    List<String> integrationObjectIds = getValuesList(integrationObjects, AbstractEntity::getId);
                    List<String> recordingRequestIds = batchRecordingRequestMapper.selectRecordingRequestIdsByAgentObjectIds(integrationObjectIds);
                    List<String> testCaseIds = batchTestCaseMapper.selectTestCaseIdsByAgentObjectIdsAndOrganizationId(integrationObjectIds, defaultOrganizationId);

                    // Messages come from two searches, one by recording request ids and one by
                    // test case ids, appended into one list. A new criteria object is built for
                    // the second search so the first filter does not carry over.
                    List<Message> messages = new ArrayList<>();
                    MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(defaultOrganizationId);
                    messageSearchCriteria.setRecordingRequestIds(recordingRequestIds);
                    messages.addAll(batchMessageMapper.searchByCriteria(messageSearchCriteria));

                    messageSearchCriteria = new MessageSearchCriteria(defaultOrganizationId);
                    messageSearchCriteria.setTestCaseIds(testCaseIds);
                    messages.addAll(batchMessageMapper.searchByCriteria(messageSearchCriteria));

                    // For each message the stored text is parsed. When parsing yields at least one
                    // property, the text is replaced by the list serialized through
                    // Message.AdditionalData and the message is written back. A message whose
                    // entries are all left out by the parser is not written.
                    for (Message message : messages) {
                        List<RunStepProperty> runStepProperties = parseTraceMessageProperties(
                            message.getDeserializedAdditionalData().getSerializedTraceMessageProperties()
                        );
                        if (CollectionUtils.isNotEmpty(runStepProperties)) {
                            message.getDeserializedAdditionalData().setSerializedTraceMessageProperties(
                                Message.AdditionalData.serializeTraceMessageProperties(
                                    runStepProperties
                                )
                            );
                            message.serializeAdditionalData();
                            batchMessageMapper.update(message);
                        }
                    }

                    // Test runs are looked up by the same test case ids, and their results by the
                    // test run ids. Results are therefore reached only through test cases of CPI
                    // objects.
                    TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(defaultOrganizationId);
                    testRunSearchCriteria.setTestCaseIds(testCaseIds);
                    List<TestRun> testRuns = batchTestRunMapper.searchByCriteria(testRunSearchCriteria);
                    List<String> testRunIds = getValuesList(testRuns, AbstractEntity::getId);

                    TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(defaultOrganizationId);
                    testRunResultSearchCriteria.setTestRunIds(testRunIds);
                    List<TestRunResult> testRunResults = batchTestRunResultMapper.searchByCriteria(testRunResultSearchCriteria);
                    // The same parse and rewrite as for messages, also using the
                    // Message.AdditionalData serializer for the result's text.
                    for (TestRunResult testRunResult : testRunResults) {
                        List<RunStepProperty> runStepProperties = parseTraceMessageProperties(testRunResult.getDeserializedAdditionalData().getSerializedTraceMessageProperties());
                        if (CollectionUtils.isNotEmpty(runStepProperties)) {
                            testRunResult.getDeserializedAdditionalData().setSerializedTraceMessageProperties(Message.AdditionalData.serializeTraceMessageProperties(runStepProperties));
                            testRunResult.serializeAdditionalData();
                            batchTestRunResultMapper.update(testRunResult);
                        }
                    }

                    updateProperty(property, TRACE_MESSAGE_PROPERTIES_FORMAT_FOR_CPI_IS_CHANGED, batchPropertyMapper);
                }
            });

        } catch (Exception e) {
            log.error("Cannot changeTraceMessagePropertiesFormatForCpi: ", e);
        }
    }

    /**
     * Turns each rule's mail recipient into an EMAIL external integration named after the address
     * and stamped as modified by SYSTEM at the current time. The new integration is linked to the
     * rule. A rule with a null or empty recipient gets nothing.
     */
    private void migrateRuleEmailToExternalIntegration() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    RULE_EMAIL_IS_MIGRATED
                );
                if (property == null || property.getValue().equals("false")) {
                    RuleSearchCriteria ruleSearchCriteria = new RuleSearchCriteria(defaultOrganizationId);
                    List<Rule> rules = batchRuleMapper.searchByCriteriaWithoutTestXml(ruleSearchCriteria);

                    for (Rule rule : rules) {
                        String email = rule.getMailRecipient();
                        // isNotEmpty treats null and "" alike; text made only of spaces still
                        // passes and creates an integration.
                        if (StringUtils.isNotEmpty(email)) {
                            ExternalIntegration externalIntegration = new ExternalIntegration();
                            externalIntegration.setName(email);
                            externalIntegration.setIntegrationType(ExternalIntegrationType.EMAIL);
                            externalIntegration.setModifiedBy("SYSTEM");
                            externalIntegration.setModificationDate(new Date());
                            externalIntegration.setOrganizationId(defaultOrganizationId);
                            // The address is stored twice: as the integration name and in the
                            // additional data, which is serialized before the insert.
                            ExternalIntegration.AdditionalData deserializedAdditionalData = new ExternalIntegration.AdditionalData();
                            deserializedAdditionalData.setEmail(email);
                            externalIntegration.setDeserializedAdditionalData(deserializedAdditionalData);

                            externalIntegration.serializeAdditionalData();

                            // Each rule gets its own new integration, even when several rules
                            // share an address; no lookup for an existing one is made.
                            batchExternalIntegrationMapper.insert(externalIntegration);
                            // The link is built from the id the integration carries after the
                            // insert call.
                            batchRuleMapper.addLinkBetweenRuleAndExternalIntegration(rule.getId(), externalIntegration.getId());
                        }
                        //   else we do nothing. we don't create an object if the email was not present
                    }

                    updateProperty(property, RULE_EMAIL_IS_MIGRATED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot migrateRuleEmailToExternalIntegration: ", e);
        }
    }

    /**
     * Completes ticket-to-tracked-object links that have no group id: each such link is marked
     * attached and given the group id of its tracked object. Links that already have a group id
     * are left as they are, so a second run changes none of them.
     */
    private void updateTicketToTrackedObject() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    TICKET_TO_TRACKED_OBJECT_IS_UPDATED
                );
                if (property == null || property.getValue().equals("false")) {
                    TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(defaultOrganizationId);
                    List<Ticket> tickets = batchTicketMapper.searchByCriteria(ticketSearchCriteria);

                    for (Ticket ticket : tickets) {
                        // Links are loaded per ticket. The linked tracked objects are then fetched
                        // in one search per ticket and mapped by id.
                        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = batchTicketMapper.getTicketToTrackedObjectLinksByTicketId(ticket.getId());

                        // A set removes duplicate tracked object ids before they go into the
                        // criteria list.
                        Set<String> trackedObjectIds = getValuesSet(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
                        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(defaultOrganizationId);
                        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
                        List<TrackedObject> trackedObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);
                        Map<String, TrackedObject> trackedObjectsMap = buildIdToObjectMap(trackedObjects, AbstractEntity::getId);

                        for (TicketToTrackedObjectLink ticketToTrackedObjectLink : ticketToTrackedObjectLinks) {
                            if (ticketToTrackedObjectLink.getGroupId() == null) {
                                ticketToTrackedObjectLink.setAttached(true);
                                // Precondition: the search in the default organization must find
                                // every linked tracked object. If the map lookup returns null,
                                // this call throws and the whole step rolls back.
                                ticketToTrackedObjectLink.setGroupId(trackedObjectsMap.get(ticketToTrackedObjectLink.getTrackedObjectId()).getGroupId());
                                batchTicketMapper.updateTicketToTrackedObjectLink(ticketToTrackedObjectLink);
                            }
                        }
                    }

                    updateProperty(property, TICKET_TO_TRACKED_OBJECT_IS_UPDATED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot updateTicketToTrackedObject: ", e);
        }
    }

    /**
     * Numbers each version chain of tracked objects from 1. Objects are grouped by group id, and
     * in each group the first object without a previous version id is taken as the start.
     * Revisions then follow the nextVersionId links. A group without such an object only produces
     * a warning and keeps its revisions.
     */
    private void calculateTrackedObjectRevision() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    TRACKED_OBJECT_REVISION_IS_CALCULATED
                );
                if (property == null || property.getValue().equals("false")) {
                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(defaultOrganizationId);
                    List<TrackedObject> trackedObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);
                    // Groups every tracked object of the default organization by group id, with
                    // all versions of a group in one list.
                    Map<String, List<TrackedObject>> groupIdToTrackedObjectsList = buildMultiValueMapFromList(
                        trackedObjects,
                        TrackedObject::getGroupId,
                        TrackedObject::getSelf
                    );

                    List<TrackedObject> trackedObjectsToBeUpdated = new ArrayList<>();

                    for (Map.Entry<String, List<TrackedObject>> entry : groupIdToTrackedObjectsList.entrySet()) {
                        String groupId = entry.getKey();
                        List<TrackedObject> trackedObjectsInOneGroup = entry.getValue();
                        Map<String, TrackedObject> trackedObjectsInOneGroupMap = buildIdToObjectMap(trackedObjectsInOneGroup, AbstractEntity::getId);
                        TrackedObject oldestTrackedObject = null;
                        // The loop stops at the first object without a previous version id. If a
                        // group has more than one, only the chain from that first one is numbered.
                        for (TrackedObject trackedObjectInOneGroup : trackedObjectsInOneGroup) {
                            if (trackedObjectInOneGroup.getPreviousVersionId() == null) {
                                oldestTrackedObject = trackedObjectInOneGroup;
                                break;
                            }
                        }
                        if (oldestTrackedObject == null) {
                            log.warn("Cannot find Tracked Object without previous version id in the group {}", groupId);
                        } else {
                            List<TrackedObject> sortedTrackedObjectsInOneGroup = new ArrayList<>();
                            // The start gets revision 1 before the walk, so each next object can
                            // take its predecessor's revision plus one.
                            oldestTrackedObject.setRevision(1);
                            sortTrackedObjects(oldestTrackedObject, trackedObjectsInOneGroupMap, sortedTrackedObjectsInOneGroup);
                            // Only objects reachable from the start through nextVersionId land in
                            // the update list; any others in the group are not written.
                            trackedObjectsToBeUpdated.addAll(sortedTrackedObjectsInOneGroup);
                        }
                    }

                    // All updates run after every group is numbered, so nothing is written if
                    // numbering throws for any group.
                    for (TrackedObject trackedObjectToBeUpdated : trackedObjectsToBeUpdated) {
                        batchTrackedObjectsMapper.update(trackedObjectToBeUpdated);
                    }

                    updateProperty(property, TRACKED_OBJECT_REVISION_IS_CALCULATED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot calculateTrackedObjectRevision: ", e);
        }
    }

    /**
     * Sets needToUpdateForcibly in the additional data of the latest version of every CPI_IFLOW
     * tracked object, re-serializes the data and writes the object back.
     */
    private void setNeedToUpdateForciblyFlagForCpiIFlowTrackedObjects() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    CPI_IFLOW_TRACKED_OBJECT_NEED_TO_UPDATE_FORCIBLY_FLAG_IS_SET
                );
                if (property == null || property.getValue().equals("false")) {
                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(defaultOrganizationId);
                    trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
                    // Restricting the search to last objects means earlier versions in each chain
                    // keep their additional data unchanged.
                    trackedObjectSearchCriteria.setIsLastObjects(true);

                    List<TrackedObject> trackedObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

                    for (TrackedObject trackedObject : trackedObjects) {
                        trackedObject.getDeserializedAdditionalData().setNeedToUpdateForcibly(true);
                        trackedObject.serializeAdditionalData();
                        batchTrackedObjectsMapper.update(trackedObject);
                    }

                    updateProperty(property, CPI_IFLOW_TRACKED_OBJECT_NEED_TO_UPDATE_FORCIBLY_FLAG_IS_SET, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot setNeedToUpdateForciblyFlagForCpiIFlowTrackedObjects: ", e);
        }
    }

    /**
     * Copies the externalId from each test run result's additional data into its externalMessageId
     * field and writes the result back. Every result is written, so a null external id in the
     * additional data becomes a null field value.
     */
    private void migrateTestRunResultExternalMessageId() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    TEST_RUN_RESULT_EXTERNAL_MESSAGE_ID_IS_MIGRATED
                );
                if (property == null || property.getValue().equals("false")) {
                    TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(defaultOrganizationId);
                    List<TestRunResult> testRunResults = batchTestRunResultMapper.searchByCriteria(testRunResultSearchCriteria);

                    for (TestRunResult testRunResult : testRunResults) {
                        testRunResult.setExternalMessageId(testRunResult.getDeserializedAdditionalData().getExternalId());
                        batchTestRunResultMapper.update(testRunResult);
                    }

                    updateProperty(property, TEST_RUN_RESULT_EXTERNAL_MESSAGE_ID_IS_MIGRATED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot migrateTestRunResultExternalMessageId: ", e);
        }
    }

    /**
     * In the additional data of every CHANNEL tracked object, all versions included, removes the
     * asterisks from COMPONENT links whose name starts with "*". Only channels with at least one
     * changed link are re-serialized and written.
     */
    private void migrateWildcardComponentNamesInChannelLinks() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    WILDCARD_COMPONENT_NAMES_IN_CHANNEL_LINKS_ARE_MIGRATED
                );
                if (property == null || property.getValue().equals("false")) {
                    TrackedObjectSearchCriteria channelsSearchCriteria = new TrackedObjectSearchCriteria(defaultOrganizationId);
                    channelsSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CHANNEL));
                    List<TrackedObject> allFoundChannels = batchTrackedObjectsMapper.searchByCriteria(channelsSearchCriteria);

                    for (TrackedObject channel : allFoundChannels) {
                        if (CollectionUtils.isNotEmpty(channel.getDeserializedAdditionalData().getLinkedTrackedObjectNames())) {
                            boolean updated = false;
                            for (
                                TrackedObject.AdditionalData.LinkToTrackedObjectByName linkedTrackedObjectName : channel
                                    .getDeserializedAdditionalData()
                                    .getLinkedTrackedObjectNames()
                            ) {
                                // Only links of type COMPONENT whose name starts with "*" qualify;
                                // an asterisk elsewhere in a name does not make a link qualify.
                                if (
                                    linkedTrackedObjectName.getObjectType().equals(TrackedObjectType.COMPONENT) &&
                                        linkedTrackedObjectName.getName().startsWith("*")
                                ) {
                                    // replace removes every asterisk in the name, not only the
                                    // leading one: "*ERP*" becomes "ERP".
                                    linkedTrackedObjectName.setName(linkedTrackedObjectName.getName().replace("*", ""));
                                    updated = true;
                                }
                            }

                            // The updated flag keeps channels without any qualifying link from
                            // being rewritten.
                            if (updated) {
                                channel.serializeAdditionalData();
                                batchTrackedObjectsMapper.update(channel);
                            }
                        }
                    }

                    updateProperty(property, WILDCARD_COMPONENT_NAMES_IN_CHANNEL_LINKS_ARE_MIGRATED, batchPropertyMapper);
                }
            });
        } catch (Exception ex) {
            log.error("Cannot migrateWildcardComponentNamesInChannelLinks: ", ex);
        }
    }

    /**
     * For each PRO agent, retypes channel links that point at a business system. A link in a
     * non-deleted channel whose name equals the name of a non-deleted SYSTEM tracked object of the
     * same agent gets type SYSTEM, whatever type it had before.
     */
    private void fixWrongObjectTypeOfBusinessSystemInChannelLinks() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    WRONG_BUSINESS_SYSTEM_OBJECT_TYPE_IN_CHANNEL_LINKS_ARE_FIXED
                );
                if (property == null || property.getValue().equals("false")) {
                    AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(defaultOrganizationId);
                    agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.PRO));
                    List<Agent> foundProAgents = batchAgentMapper.searchByCriteria(agentSearchCriteria);

                    for (Agent agent : foundProAgents) {
                        // Systems and channels are both searched by the agent's own organization
                        // and id, so names are matched only within one agent.
                        TrackedObjectSearchCriteria businessSystemsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
                        businessSystemsSearchCriteria.setAgentId(agent.getId());
                        businessSystemsSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.SYSTEM));
                        businessSystemsSearchCriteria.setIsDeleted(false);
                        // Systems are keyed by name. Only key membership is used below, so which
                        // object a repeated name maps to does not matter here.
                        Map<String, TrackedObject> businessSystems = buildMapFromList(
                            batchTrackedObjectsMapper.searchByCriteria(businessSystemsSearchCriteria),
                            TrackedObject::getName,
                            TrackedObject::getSelf
                        );

                        // An agent with no systems has nothing to match, so its channels are not
                        // loaded at all.
                        if (MapUtils.isEmpty(businessSystems)) {
                            continue;
                        }

                        TrackedObjectSearchCriteria channelsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
                        channelsSearchCriteria.setAgentId(agent.getId());
                        channelsSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CHANNEL));
                        channelsSearchCriteria.setIsDeleted(false);
                        List<TrackedObject> channels = batchTrackedObjectsMapper.searchByCriteria(channelsSearchCriteria);

                        for (TrackedObject channel : channels) {
                            if (CollectionUtils.isNotEmpty(channel.getDeserializedAdditionalData().getLinkedTrackedObjectNames())) {
                                boolean updated = false;
                                for (
                                    TrackedObject.AdditionalData.LinkToTrackedObjectByName linkedTrackedObjectName : channel
                                        .getDeserializedAdditionalData()
                                        .getLinkedTrackedObjectNames()
                                ) {
                                    // Matching is by exact name. A link already of type SYSTEM is
                                    // set again and still counts as updated, so its channel is
                                    // rewritten.
                                    if (businessSystems.containsKey(linkedTrackedObjectName.getName())) {
                                        linkedTrackedObjectName.setObjectType(TrackedObjectType.SYSTEM);
                                        updated = true;
                                    }
                                }

                                if (updated) {
                                    channel.serializeAdditionalData();
                                    batchTrackedObjectsMapper.update(channel);
                                }
                            }
                        }
                    }

                    updateProperty(property, WRONG_BUSINESS_SYSTEM_OBJECT_TYPE_IN_CHANNEL_LINKS_ARE_FIXED, batchPropertyMapper);
                }
            });
        } catch (Exception ex) {
            log.error("Cannot fixWrongObjectTypeOfBusinessSystemInChannelLinks: ", ex);
        }
    }

    /**
     * Parses a serialized trace property string into RunStepProperty entries of type
     * TRACE_MESSAGE_HEADER. Blank input gives an empty list. Entries are split with the compound
     * property parser, and any entry whose key contains one of three propertyType marker texts is
     * left out. Every other entry becomes a property named by its key and carrying its value.
     */
    private List<RunStepProperty> parseTraceMessageProperties(String source) {
        if (StringUtils.isBlank(source)) {
            return new ArrayList<>();
        }
        Map<String, String> propertiesMap = CompoundPropertyParser.parsePropertiesMapUsingDCKeySeparator(source);
        List<RunStepProperty> properties = new ArrayList<>();
        propertiesMap.forEach((key, value) -> {
            // When every key is dropped by these three checks, the returned list is empty and the
            // callers skip the record without writing it.
            if (!key.contains("[{\"propertyType\":\"TRACE_MESSAGE_HEADER\"") &&
                !key.contains("[{\"propertyType\":\"TRACE_MESSAGE_EXCHANGE\"") &&
                !key.contains("[{\"propertyType\":\"RUN_STEP_PROPERTY\"")) {
                properties.add(new RunStepProperty(PropertyType.TRACE_MESSAGE_HEADER, key, value));
            }
        });
        return properties;
    }

    /**
     * Walks one version chain by recursion. It appends the given object to the list and, if the
     * object has a next version id, gives that next object this revision plus one and recurses
     * into it. For a chain A to B to C with A at revision 1, the list becomes A, B, C with
     * revisions 1, 2 and 3. Recursion depth equals chain length.
     */
    private void sortTrackedObjects(
        TrackedObject trackedObject,
        Map<String, TrackedObject> trackedObjectsInOneGroupMap,
        List<TrackedObject> sortedTrackedObjectsInOneGroup
    ) {
        sortedTrackedObjectsInOneGroup.add(trackedObject);
        if (trackedObject.getNextVersionId() != null) {
            // Precondition: the next version must be in the same group map. A null lookup makes
            // the setRevision call below throw, which rolls back the whole step.
            TrackedObject nextTrackedObject = trackedObjectsInOneGroupMap.get(trackedObject.getNextVersionId());
            nextTrackedObject.setRevision(trackedObject.getRevision() + 1);
            sortTrackedObjects(nextTrackedObject, trackedObjectsInOneGroupMap, sortedTrackedObjectsInOneGroup);
        }
    }

    /**
     * Creates transport-to-ticket links from transport id and ticket id pairs read through the
     * Migration_2_11 mapper. The left value is the transport id and the right value the ticket id.
     * Pairs with a null ticket id are skipped.
     */
    private void migrateTransportTicketId() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    TRANSPORT_TICKET_ID_MIGRATED
                );
                if (property == null || property.getValue().equals("false")) {
                    List<PairOfStrings> transportIdAndTicketIdPairs = batchMigration_2_11_mapper.getAllTransportIdAndTicketIdPairsByOrganizationId(
                        defaultOrganizationId
                    );

                    for (PairOfStrings transportIdAndTicketIdPair : transportIdAndTicketIdPairs) {
                        if (transportIdAndTicketIdPair.getRight() != null) {
                            transportDao.addLinkBetweenTransportAndTicket(transportIdAndTicketIdPair.getLeft(), transportIdAndTicketIdPair.getRight());
                        }
                    }

                    updateProperty(property, TRANSPORT_TICKET_ID_MIGRATED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot migrateTransportTicketId: ", e);
        }
    }

    /**
     * Gives every transport of the default organization a technical id of the form prefix-number,
     * numbered from 1 in creation date order. With a prefix of TRX and three transports, the
     * oldest becomes TRX-1, the next TRX-2 and the newest TRX-3.
     */
    private void fillTechnicalTransportIdOfExistentTransports() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    TECHNICAL_TRANSPORT_ID_FILLED
                );
                if (property == null || property.getValue().equals("false")) {
                    int transportNumber = 1;
                    TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(defaultOrganizationId);
                    List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria);
                    // Sorting by creation date decides the numbers. Collections.sort is stable, so
                    // transports with equal dates keep the order the DAO returned.
                    Collections.sort(transports, Comparator.comparing(Transport::getCreationDate));

                    for (Transport transport : transports) {
                        // Every transport is renumbered, including any that already had a
                        // technical id.
                        transport.setTechnicalTransportId(String.format("%s-%s", transportIdPrefix, transportNumber));
                        batchMigration_2_11_mapper.updateTechnicalTransportId(transport);
                        transportNumber++;
                    }

                    updateProperty(property, TECHNICAL_TRANSPORT_ID_FILLED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot fillTechnicalTransportIdOfExistentTransports: ", e);
        }
    }

    /**
     * Reads the payload of each integration directory tracked object and extracts a folder path
     * from it according to the object's type. The path is stored in swcName when it is non-null
     * and differs from the current value. Payloads are fetched in chunks of at most 1000 ids, with
     * progress logged after each chunk.
     */
    private void initializeFolderPathForDirectoryObjects() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    FOLDER_PATH_IS_INITIALIZED
                );
                if (property == null || property.getValue().equals("false")) {
                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(defaultOrganizationId);
                    trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.INTEGRATION_DIRECTORY));
                    List<TrackedObject> trackedObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);
                    // Tracked objects are keyed by payload id, so each fetched blob entry can be
                    // matched back to its object through the entry id.
                    Map<String, TrackedObject> payloadIdToTrackedObjectMap = buildIdToObjectMap(trackedObjects, TrackedObject::getPayloadId);
                    List<String> payloadIds = new ArrayList<>(payloadIdToTrackedObjectMap.keySet());
                    int payloadIdsNumber = payloadIds.size();
                    log.info("initializeFolderPathForDirectoryObjects: found {} payloadIds related to tracked objects", payloadIdsNumber);
                    int fromIndex = 0;
                    int toIndex;
                    // Splits the id list into sub-lists of at most 1000. With 2500 ids the chunks
                    // are 0 to 1000, 1000 to 2000 and 2000 to 2500. toIndex is clamped to the list
                    // size so the last subList call stays in range.
                    while (fromIndex < payloadIdsNumber) {
                        toIndex = fromIndex + 1000;
                        if (toIndex > payloadIdsNumber) {
                            toIndex = payloadIdsNumber;
                        }
                        List<String> payloadIdsSubList = payloadIds.subList(fromIndex, toIndex);
                        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(defaultOrganizationId);
                        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(payloadIdsSubList);
                        List<BlobStoreEntry> blobStoreEntries = batchBlobStoreEntryMapper.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria);
                        for (BlobStoreEntry blobStoreEntry : blobStoreEntries) {
                            TrackedObject trackedObject = payloadIdToTrackedObjectMap.get(blobStoreEntry.getId());
                            try {
                                // decompress() declares IOException, which the lambda given to
                                // executeWithoutResult cannot throw. Wrapping it in the unchecked
                                // ApplicationException lets it leave the callback, roll back the
                                // transaction and reach the outer catch.
                                blobStoreEntry.decompress();
                            } catch (IOException e1) {
                                throw new ApplicationException(e1);
                            }
                            byte[] payload = blobStoreEntry.getPayload();
                            String folderPath = IntegrationDirectoryUtils.retrieveFolderPathFromPayload(trackedObject.getObjectType(), payload);
                            // Writing only on a real change keeps unchanged rows from being
                            // updated. A null path leaves swcName as it was.
                            if (folderPath != null && !folderPath.equals(trackedObject.getSwcName())) {
                                trackedObject.setSwcName(folderPath);
                                batchTrackedObjectsMapper.update(trackedObject);
                            }
                        }
                        fromIndex = toIndex;
                        log.info("initializeFolderPathForDirectoryObjects: {} of {} directory objects are processed", fromIndex, payloadIdsNumber);
                    }

                    updateProperty(property, FOLDER_PATH_IS_INITIALIZED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot initializeFolderPathForDirectoryObjects: ", e);
        }
    }

    /**
     * Sets the hash of every tracked object of the default organization, all versions included, to
     * the SHA-256 hex of its name. defaultString turns a null name into "", so objects without a
     * name still get a hash.
     */
    private void initializeTrackedObjectHash() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    TRACKED_OBJECT_HASH_IS_INITIALIZED
                );
                if (property == null || property.getValue().equals("false")) {
                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(defaultOrganizationId);
                    List<TrackedObject> trackedObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);
                    for (TrackedObject trackedObject : trackedObjects) {
                        trackedObject.setHash(DigestUtils.sha256Hex(StringUtils.defaultString(trackedObject.getName())));
                        batchTrackedObjectsMapper.update(trackedObject);
                    }

                    updateProperty(property, TRACKED_OBJECT_HASH_IS_INITIALIZED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot initializeTrackedObjectHash: ", e);
        }
    }

    /**
     * Copies externalObjectId from the additional data into the externalId field of every
     * integration directory and repository tracked object, all versions included. A null value in
     * the additional data sets the field to null.
     */
    private void updateExternalIdForProObjects() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    TRACKED_OBJECT_EXTERNAL_ID_CHANGED
                );
                if (property == null || property.getValue().equals("false")) {
                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(defaultOrganizationId);
                    trackedObjectSearchCriteria.setRegistryTypes(Arrays.asList(RegistryType.INTEGRATION_DIRECTORY, RegistryType.REPOSITORY));
                    List<TrackedObject> trackedObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);
                    for (TrackedObject trackedObject : trackedObjects) {
                        trackedObject.setExternalId(trackedObject.getDeserializedAdditionalData().getExternalObjectId());
                        batchTrackedObjectsMapper.update(trackedObject);
                    }
                    updateProperty(property, TRACKED_OBJECT_EXTERNAL_ID_CHANGED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot updateExternalIdForProObjects: ", e);
        }
    }

    /**
     * Moves each message monitor filter's status into a status list in its additional data. The
     * statuses come from filter id and status pairs read through the Migration_2_11 mapper. ALL
     * expands to MessageMonitorFilterStatus.supportedStatuses(), and any other status becomes a
     * one-element list.
     */
    private void moveMessageMonitorFilterStatusToAdditionalData() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    MESSAGE_MONITOR_FILTER_STATUS_MOVED_TO_ADDITIONAL_DATA
                );
                if (property == null || property.getValue().equals("false")) {
                    List<PairOfStringAndMessageMonitorFilterStatus> messageMonitorFilterIdAndMessageMonitorFilterStatusPairs =
                        batchMigration_2_11_mapper.getAllMessageMonitorFilterIdAndMessageMonitorFilterStatusPairsByOrganizationId(
                            defaultOrganizationId
                        );
                    // The pairs are mapped from filter id to status, so each filter loaded below
                    // can find its own status.
                    Map<String, MessageMonitorFilterStatus> messageMonitorFilterIdToStatusMap =
                        buildMapFromList(
                            messageMonitorFilterIdAndMessageMonitorFilterStatusPairs,
                            MutablePair::getLeft,
                            MutablePair::getRight
                        );

                    List<MessageMonitorFilter> messageMonitorFilters = batchMessageMonitorFilterMapper.searchByCriteria(
                        new MessageMonitorFilterSearchCriteria(defaultOrganizationId)
                    );

                    for (MessageMonitorFilter messageMonitorFilter : messageMonitorFilters) {
                        List<MessageMonitorFilterStatus> messageMonitorFilterStatuses = new ArrayList<>();

                        // Precondition: every filter returned by the search must have a status
                        // pair, because the looked-up status is used directly.
                        if (messageMonitorFilterIdToStatusMap.get(messageMonitorFilter.getId()).equals(MessageMonitorFilterStatus.ALL)) {
                            messageMonitorFilterStatuses = MessageMonitorFilterStatus.supportedStatuses();
                        } else {
                            messageMonitorFilterStatuses.add(messageMonitorFilterIdToStatusMap.get(messageMonitorFilter.getId()));
                        }

                        // The whole statuses list is replaced rather than merged, so a rerun would
                        // set the same list again.
                        MessageMonitorFilter.AdditionalData deserializedAdditionData = messageMonitorFilter.getDeserializedAdditionalData();
                        deserializedAdditionData.setStatuses(messageMonitorFilterStatuses);
                        messageMonitorFilter.setDeserializedAdditionalData(deserializedAdditionData);
                        messageMonitorFilter.serializeAdditionalData();
                        batchMessageMonitorFilterMapper.update(messageMonitorFilter);
                    }

                    updateProperty(property, MESSAGE_MONITOR_FILTER_STATUS_MOVED_TO_ADDITIONAL_DATA, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot moveMessageMonitorFilterStatusToAdditionalData: ", e);
        }
    }

    /**
     * Points OPERATION objects at the payload of their SERVICE_INTERFACE parent and
     * EXTERNAL_MESSAGE objects at the payload of their EXTERNAL_DEFINITION parent. It then deletes
     * the payload entries the children used before. Deletion runs after all tracked objects are
     * updated, in chunks of at most 1000 ids.
     */
    private void updatePayloadIdsForTrackedObjects() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    PAYLOAD_IDS_FOR_TRACKED_OBJECTS_CHANGED
                );
                if (property == null || property.getValue().equals("false")) {
                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(defaultOrganizationId);
                    trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(
                        TrackedObjectType.OPERATION,
                        TrackedObjectType.EXTERNAL_MESSAGE,
                        TrackedObjectType.SERVICE_INTERFACE,
                        TrackedObjectType.EXTERNAL_DEFINITION
                    ));
                    List<TrackedObject> trackedObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);
                    List<TrackedObject> operations = new ArrayList<>();
                    List<TrackedObject> externalMessages = new ArrayList<>();
                    List<TrackedObject> serviceInterfaces = new ArrayList<>();
                    List<TrackedObject> externalDefinitions = new ArrayList<>();
                    for (TrackedObject trackedObject : trackedObjects) {
                        // Splits the search result by type. The search already limits the types to
                        // these four, so the switch needs no default branch.
                        switch (trackedObject.getObjectType()) {
                            case OPERATION:
                                operations.add(trackedObject);
                                break;
                            case EXTERNAL_MESSAGE:
                                externalMessages.add(trackedObject);
                                break;
                            case SERVICE_INTERFACE:
                                serviceInterfaces.add(trackedObject);
                                break;
                            case EXTERNAL_DEFINITION:
                                externalDefinitions.add(trackedObject);
                                break;
                        }
                    }
                    // Drops the reference to the combined list; the four typed lists still hold
                    // every object used below.
                    trackedObjects = null;
                    // Parent ids are loaded only for the child types. updatePayloadIds iterates
                    // them, so this must happen before it is called.
                    for (TrackedObject operation : operations) {
                        operation.setParentObjectIds(batchTrackedObjectsMapper.getAllParentLinksByObjectId(operation.getId()));
                    }
                    for (TrackedObject externalMessage : externalMessages) {
                        externalMessage.setParentObjectIds(batchTrackedObjectsMapper.getAllParentLinksByObjectId(externalMessage.getId()));
                    }
                    List<String> payloadIdsForDeletion = new ArrayList<>();
                    // Each call matches children against one parent type only, so an operation is
                    // never pointed at an external definition's payload.
                    updatePayloadIds(operations, serviceInterfaces, payloadIdsForDeletion);
                    updatePayloadIds(externalMessages, externalDefinitions, payloadIdsForDeletion);
                    if (CollectionUtils.isNotEmpty(payloadIdsForDeletion)) {
                        int payloadIdsNumber = payloadIdsForDeletion.size();
                        int fromIndex = 0;
                        int toIndex;
                        // The same chunking as in the folder path step: at most 1000 ids per
                        // delete call.
                        while (fromIndex < payloadIdsNumber) {
                            toIndex = fromIndex + 1000;
                            if (toIndex > payloadIdsNumber) {
                                toIndex = payloadIdsNumber;
                            }
                            List<String> payloadIdsSubList = payloadIdsForDeletion.subList(fromIndex, toIndex);
                            batchBlobStoreEntryMapper.deleteByIds(payloadIdsSubList);
                            fromIndex = toIndex;
                        }
                    }

                    updateProperty(property, PAYLOAD_IDS_FOR_TRACKED_OBJECTS_CHANGED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot updatePayloadIdsForTrackedObjects: ", e);
        }
    }

    /**
     * For each child, takes the first parent id that names one of the given parents. It records
     * the child's current payload id for deletion, copies the parent's payload id onto the child
     * and writes the child. Children with no matching parent keep their payload and add nothing to
     * the deletion list.
     */
    private void updatePayloadIds(List<TrackedObject> childObjects, List<TrackedObject> parentObjects, List<String> payloadIdsForDeletion) {
        Map<String, TrackedObject> parentObjectsMap = buildMapFromList(parentObjects, AbstractEntity::getId, TrackedObject::getSelf);
        for (TrackedObject childObject : childObjects) {
            TrackedObject parentObject = null;
            // Parent ids are checked in the order stored on the child, so the first hit wins when
            // a child has several parents of this type.
            for (String parentId : childObject.getParentObjectIds()) {
                if (parentObjectsMap.containsKey(parentId)) {
                    parentObject = parentObjectsMap.get(parentId);
                    break;
                }
            }
            if (parentObject != null) {
                // The old id is recorded before it is overwritten. If two children shared a
                // payload id, that id is added to the list twice.
                payloadIdsForDeletion.add(childObject.getPayloadId());
                childObject.setPayloadId(parentObject.getPayloadId());
                batchTrackedObjectsMapper.update(childObject);
            }
        }
    }

    /**
     * Copies integration package details onto CPI object data. Triples read through the
     * Migration_2_13 mapper give the object data id, package id and serialized additional data.
     * For each object data whose package is found, the package technical name and external id go
     * into the additional data, and the package displayed name is written as the package name.
     */
    private void updatePackageNameForCpiObjectData() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    CPI_INTEGRATION_PACKAGE_DATA_ARE_MIGRATED
                );
                if (property == null || property.getValue().equals("false")) {
                    List<TripleOfStrings> tripleOfObjectDataIdAndIntegrationPackageIdAndAdditionalDataList =
                        batchMigration_2_13_mapper.getAllCpiObjectDataIdAndIntegrationPackageIdAndAdditionalDataByOrganizationId(
                            defaultOrganizationId
                        );
                    Map<String, String> objectDataIdToPackageIdMap = new HashMap<>();
                    Map<String, CpiIntegrationObjectData.AdditionalData> objectDataIdToAdditionalDataMap = new HashMap<>();
                    // Both maps are filled from the same triple and keyed by object data id; a
                    // repeated id keeps the values of its last triple.
                    for (TripleOfStrings tripleOfObjectDataIdAndIntegrationPackageIdAndAdditionalData : tripleOfObjectDataIdAndIntegrationPackageIdAndAdditionalDataList) {
                        objectDataIdToPackageIdMap.put(
                            tripleOfObjectDataIdAndIntegrationPackageIdAndAdditionalData.getLeft(),
                            tripleOfObjectDataIdAndIntegrationPackageIdAndAdditionalData.getMiddle()
                        );
                        objectDataIdToAdditionalDataMap.put(
                            tripleOfObjectDataIdAndIntegrationPackageIdAndAdditionalData.getLeft(),
                            CpiIntegrationObjectData.deserializeAdditionalData(
                                tripleOfObjectDataIdAndIntegrationPackageIdAndAdditionalData.getRight()
                            )
                        );
                    }
                    List<IntegrationPackageData> integrationPackageDataList =
                        batchMigration_2_13_mapper.getAllIntegrationPackageDataByOrganizationId(defaultOrganizationId);
                    Map<String, IntegrationPackageData> packageIdToIntegrationPackageDataMap =
                        buildIdToObjectMap(integrationPackageDataList, IntegrationPackageData::getId);

                    // Object data whose package id has no package record is skipped and keeps its
                    // data.
                    for (Map.Entry<String, String> objectDataIdToPackageId : objectDataIdToPackageIdMap.entrySet()) {
                        if (objectDataIdToAdditionalDataMap.containsKey(objectDataIdToPackageId.getKey()) &&
                            packageIdToIntegrationPackageDataMap.containsKey(objectDataIdToPackageId.getValue())) {
                            IntegrationPackageData integrationPackageData = packageIdToIntegrationPackageDataMap.get(objectDataIdToPackageId.getValue());

                            CpiIntegrationObjectData.AdditionalData additionalData = objectDataIdToAdditionalDataMap.get(objectDataIdToPackageId.getKey());
                            additionalData.setPackageTechnicalName(integrationPackageData.getTechnicalName());
                            additionalData.setPackageExternalId(integrationPackageData.getExternalId());

                            // One update per object data writes the displayed name and the
                            // re-serialized additional data together.
                            batchMigration_2_13_mapper.updatePackageNameAndAdditionalDataForCpiObjectData(
                                objectDataIdToPackageId.getKey(),
                                integrationPackageData.getDisplayedName(),
                                CpiIntegrationObjectData.serializeAdditionalData(additionalData)
                            );
                        }
                    }

                    updateProperty(property, CPI_INTEGRATION_PACKAGE_DATA_ARE_MIGRATED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot updatePackageNameForCpiObjectData: ", e);
        }
    }

    /**
     * Moves the iFlow displayed name from additional data into its own field and clears it from
     * additional data. The whole tracked object row is written.
     */
    private void moveIFlowDisplayedNameToDisplayedName() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    IFLOW_DISPLAYED_NAME_MOVED_TO_DISPLAYED_NAME
                );
                if (property == null || property.getValue().equals("false")) {
                    // The search has no last-objects filter, so every version of each CPI_IFLOW
                    // object is rewritten. A null display name in the additional data sets the
                    // field to null.
                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(defaultOrganizationId);
                    trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
                    List<TrackedObject> iFlows = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

                    for (TrackedObject iFlow : iFlows) {
                        iFlow.setDisplayedName(iFlow.getDeserializedAdditionalData().getIFlowDisplayedName());
                        iFlow.getDeserializedAdditionalData().setIFlowDisplayedName(null);
                        iFlow.serializeAdditionalData();
                        batchTrackedObjectsMapper.update(iFlow);
                    }

                    updateProperty(property, IFLOW_DISPLAYED_NAME_MOVED_TO_DISPLAYED_NAME, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot moveIFlowDisplayedNameToDisplayedName: ", e);
        }
    }

    /**
     * Reads the landscape id from each transport's raw additional data JSON, under landscape.id.
     * It stores the id in the transport's landscapeId when a landscape with that id exists in the
     * default organization. Transports that fail any of the three checks below produce a warning
     * and are skipped, without stopping the flag from being set.
     */
    private void setLandscapeIdForTransport() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    LANDSCAPE_ID_IS_SET_FOR_TRANSPORT
                );
                if (property == null || property.getValue().equals("false")) {
                    List<Transport> transports = batchMigration_2_13_mapper.selectTransportsByOrganizationId(defaultOrganizationId);
                    List<Landscape> landscapes = batchMigration_2_13_mapper.selectLandscapesByOrganizationId(defaultOrganizationId);
                    Map<String, Landscape> landscapeMap = buildIdToObjectMap(landscapes, AbstractEntity::getId);

                    for (Transport transport : transports) {
                        // The raw additional data text is parsed with org.json rather than through
                        // a model class. Text that cannot be parsed throws and rolls back the
                        // whole step.
                        JSONObject jsonObject = new JSONObject(transport.getAdditionalData());
                        JSONObject landscape = jsonObject.optJSONObject("landscape");
                        if (landscape == null) {
                            log.warn("Transport {} doesn't have landscape in additionalData: {}", transport.getTechnicalTransportId(), transport.getAdditionalData());
                            continue;
                        }
                        // optString returns "" when the key is missing, so a missing id and an
                        // empty id both reach the isEmpty check. For {"landscape":{"id":"L7"}} the
                        // id is "L7", and the transport passes on if L7 is a known landscape.
                        String landscapeId = landscape.optString("id");
                        if (StringUtils.isEmpty(landscapeId)) {
                            log.warn("Transport {} has landscape without id: {}", transport.getTechnicalTransportId(), transport.getAdditionalData());
                            continue;
                        }
                        if (landscapeMap.get(landscapeId) == null) {
                            log.warn("Transport {} has landscape with id {} but such landscape doesn't exist", transport.getTechnicalTransportId(), landscapeId);
                            continue;
                        }
                        // The update goes through TransportDao rather than a batch mapper.
                        transport.setLandscapeId(landscapeId);
                        transportDao.update(transport);
                    }

                    updateProperty(property, LANDSCAPE_ID_IS_SET_FOR_TRANSPORT, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot setLandscapeIdForTransport: ", e);
        }
    }

    /**
     * Copies externalVersionId from the additional data into the externalVersionId field of every
     * integration directory and repository tracked object, all versions included.
     */
    private void setExternalVersionIdForProObjects() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    TRACKED_OBJECT_EXTERNAL_VERSION_ID_IS_SET
                );
                if (property == null || property.getValue().equals("false")) {
                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(defaultOrganizationId);
                    trackedObjectSearchCriteria.setRegistryTypes(Arrays.asList(RegistryType.INTEGRATION_DIRECTORY, RegistryType.REPOSITORY));
                    List<TrackedObject> trackedObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

                    for (TrackedObject trackedObject : trackedObjects) {
                        trackedObject.setExternalVersionId(trackedObject.getDeserializedAdditionalData().getExternalVersionId());
                        batchTrackedObjectsMapper.update(trackedObject);
                    }

                    updateProperty(property, TRACKED_OBJECT_EXTERNAL_VERSION_ID_IS_SET, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot setExternalVersionIdForProObjects: ", e);
        }
    }

    /**
     * Calls copyAdditionalDataFieldsToTheModel on every test run of the default organization and
     * writes each one back. Which fields move is decided by that model method.
     */
    private void migrateTestRunAdditionalDataToTheModel() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    TEST_RUN_ADDITIONAL_DATA_IS_MIGRATED_TO_THE_MODEL
                );
                if (property == null || property.getValue().equals("false")) {
                    TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(defaultOrganizationId);
                    List<TestRun> testRuns = batchTestRunMapper.searchByCriteria(testRunSearchCriteria);

                    for (TestRun testRun : testRuns) {
                        testRun.copyAdditionalDataFieldsToTheModel();
                        batchTestRunMapper.update(testRun);
                    }

                    updateProperty(property, TEST_RUN_ADDITIONAL_DATA_IS_MIGRATED_TO_THE_MODEL, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot migrateTestRunAdditionalDataToTheModel: ", e);
        }
    }

    /**
     * The same as the test run step, but for test cases, through
     * TestCase.copyAdditionalDataFieldsToTheModel.
     */
    private void migrateTestCaseAdditionalDataToTheModel() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    TEST_CASE_ADDITIONAL_DATA_IS_MIGRATED_TO_THE_MODEL
                );
                if (property == null || property.getValue().equals("false")) {
                    TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(defaultOrganizationId);
                    List<TestCase> testCases = batchTestCaseMapper.searchByCriteria(testCaseSearchCriteria);

                    for (TestCase testCase : testCases) {
                        testCase.copyAdditionalDataFieldsToTheModel();
                        batchTestCaseMapper.update(testCase);
                    }

                    updateProperty(property, TEST_CASE_ADDITIONAL_DATA_IS_MIGRATED_TO_THE_MODEL, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot migrateTestCaseAdditionalDataToTheModel: ", e);
        }
    }

    /**
     * Sets each integration object's title from its object data title, or to "" when the object
     * has no object data, and writes every object back.
     */
    private void migrateIntegrationObjectTitleToTheModel() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    INTEGRATION_OBJECT_TITLE_IS_MIGRATED_TO_THE_MODEL
                );
                if (property == null || property.getValue().equals("false")) {
                    IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(defaultOrganizationId);
                    // Object data is requested in the search so the title can be read from it
                    // below.
                    integrationObjectSearchCriteria.setInitObjectData(true);
                    List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, true);

                    for (IntegrationObject integrationObject : integrationObjects) {
                        String title = integrationObject.getObjectData() != null ? integrationObject.getObjectData().getTitle() : "";
                        integrationObject.setTitle(title);
                        batchIntegrationObjectMapper.update(integrationObject);
                    }

                    updateProperty(property, INTEGRATION_OBJECT_TITLE_IS_MIGRATED_TO_THE_MODEL, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot migrateIntegrationObjectTitleToTheModel: ", e);
        }
    }

    /**
     * Moves each ticket's external ticket id from the additional data into its own field and
     * clears it from the additional data, then re-serializes and writes the ticket.
     */
    private void migrateExternalTicketIdToTheModel() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    EXTERNAL_TICKET_ID_IS_MIGRATED_TO_THE_MODEL
                );
                if (property == null || property.getValue().equals("false")) {
                    TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(defaultOrganizationId);
                    List<Ticket> tickets = batchTicketMapper.searchByCriteria(ticketSearchCriteria);

                    for (Ticket ticket : tickets) {
                        ticket.setExternalTicketId(ticket.getDeserializedAdditionalData().getExternalTicketId());
                        ticket.getDeserializedAdditionalData().setExternalTicketId(null);
                        ticket.serializeAdditionalData();
                        batchTicketMapper.update(ticket);
                    }

                    updateProperty(property, EXTERNAL_TICKET_ID_IS_MIGRATED_TO_THE_MODEL, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot migrateExternalTicketIdToTheModel: ", e);
        }
    }

    /**
     * Recomputes linkedTrackedObjectExternalVersionIds for existing child objects of PRO parents.
     * For the latest version of every EXTERNAL_DEFINITION and SERVICE_INTERFACE object, it
     * decompresses the parent payload and reads the child elements from it. It builds a child
     * object in memory for each element and copies the values it carries onto the existing child
     * with the same name.
     */
    private void updateLinkedTrackedObjectExternalVersionIdsForProChildObjects() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    LINKED_TRACKED_OBJECT_EXTERNAL_VERSION_IDS_FOR_PRO_CHILD_OBJECTS_ARE_UPDATED
                );
                if (property == null || property.getValue().equals("false")) {
                    AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(defaultOrganizationId);
                    agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.PRO));

                    Map<String, Agent> agentIdToAgent = buildIdToObjectMap(batchAgentMapper.searchByCriteria(agentSearchCriteria), AbstractEntity::getId);

                    // Only the key set of this map is used, to choose the parent types to search;
                    // the child type values are not read in this method.
                    Map<TrackedObjectType, TrackedObjectType> parentTypeToChildTypeMap = new HashMap<>();
                    parentTypeToChildTypeMap.put(TrackedObjectType.EXTERNAL_DEFINITION, TrackedObjectType.EXTERNAL_MESSAGE);
                    parentTypeToChildTypeMap.put(TrackedObjectType.SERVICE_INTERFACE, TrackedObjectType.OPERATION);

                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(defaultOrganizationId);
                    // Only the latest version of each parent is processed.
                    trackedObjectSearchCriteria.setIsLastObjects(true);
                    trackedObjectSearchCriteria.setObjectTypes(new ArrayList<>(parentTypeToChildTypeMap.keySet()));
                    List<TrackedObject> parentObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

                    for (TrackedObject parentObject : parentObjects) {
                        // Existing children are collected through the search service by parent id,
                        // with a new empty set as the second argument.
                        List<TrackedObject> oldChildren = trackedObjectSearchService.getAllChildObjects(
                            parentObject.getId(),
                            new HashSet<>(),
                            defaultOrganizationId,
                            true
                        );
                        // Existing children are keyed by name, because the children built from the
                        // payload are matched to them by name.
                        Map<String, TrackedObject> oldChildrenMap = buildIdToObjectMap(oldChildren, TrackedObject::getName);

                        BlobStoreEntry blobStoreEntry = batchBlobStoreEntryMapper.getByIdAndOrganizationId(
                            parentObject.getPayloadId(),
                            defaultOrganizationId
                        );
                        // Child elements are extracted from the decompressed parent payload
                        // according to the parent's object type.
                        List<DefaultElement> childElements = proTrackedObjectSynchronizationService.getChildElements(
                            parentObject.getObjectType(),
                            blobStoreEntry.getDecompressedPayload()
                        );

                        for (DefaultElement childNode : childElements) {
                            // Built from the parent's agent (looked up among the PRO agents), the
                            // parent's type, the parent itself and the child element. A null
                            // result means this element gives no child object, and it is skipped.
                            TrackedObject newChildObject = ProTrackedObjectsFactory.createNewChildObject(
                                agentIdToAgent.get(parentObject.getAgentId()),
                                parentObject.getObjectType(),
                                parentObject,
                                childNode
                            );
                            if (newChildObject == null) {
                                continue;
                            }

                            // A child built from the payload with no existing child of the same
                            // name is not stored; only existing children are changed.
                            TrackedObject oldChildObject = oldChildrenMap.get(newChildObject.getName());
                            if (oldChildObject != null) {
                                oldChildObject.getDeserializedAdditionalData().setLinkedTrackedObjectExternalVersionIds(
                                    newChildObject.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionIds()
                                );
                                oldChildObject.serializeAdditionalData();
                                // Only the additional data column is written, by id, so the rest
                                // of the child row stays as it was.
                                batchTrackedObjectsMapper.updateAdditionalDataById(oldChildObject.getAdditionalData(), oldChildObject.getId());
                            }
                        }
                    }

                    updateProperty(property, LINKED_TRACKED_OBJECT_EXTERNAL_VERSION_IDS_FOR_PRO_CHILD_OBJECTS_ARE_UPDATED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot updateLinkedTrackedObjectExternalVersionIdsForProChildObjects: ", e);
        }
    }

    /**
     * Copies the channel names from the raw channelsToIgnoreDuringModulesUpdate JSON array of each
     * pro integration object data record into its channelsFilterForModulesUpdate collection. Every
     * record is re-serialized and written, including those without the array.
     */
    private void initializeChannelsFilterForModulesUpdateField() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    CHANNELS_FILTER_FOR_MODULES_UPDATE_FIELD_IS_INITIALIZED
                );
                if (property == null || property.getValue().equals("false")) {
                    List<ProIntegrationObjectData> proIntegrationObjectDataList = batchProIntegrationObjectDataMapper.selectAll();
                    for (ProIntegrationObjectData proIntegrationObjectData : proIntegrationObjectDataList) {
                        // The stored text is parsed separately because the array is read from the
                        // raw JSON, not from the deserialized model.
                        JSONObject additionalDataJsonObject = new JSONObject(proIntegrationObjectData.getAdditionalData());
                        JSONArray channelsToIgnoreDuringModulesUpdateJsonArray = additionalDataJsonObject.optJSONArray("channelsToIgnoreDuringModulesUpdate");
                        if (channelsToIgnoreDuringModulesUpdateJsonArray != null) {
                            for (int i = 0; i < channelsToIgnoreDuringModulesUpdateJsonArray.length(); i++) {
                                String channelName = channelsToIgnoreDuringModulesUpdateJsonArray.getString(i);
                                // Names are appended to whatever the collection already holds; the
                                // flag is what keeps a later start from repeating the append.
                                proIntegrationObjectData.getDeserializedAdditionalData().getChannelsFilterForModulesUpdate().add(channelName);
                            }
                        }
                        proIntegrationObjectData.serializeAdditionalData();
                        batchProIntegrationObjectDataMapper.update(proIntegrationObjectData);
                    }

                    updateProperty(property, CHANNELS_FILTER_FOR_MODULES_UPDATE_FIELD_IS_INITIALIZED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot initializeChannelsFilterForModulesUpdateField: ", e);
        }
    }

    /**
     * Handles IFLOW integration objects that have a test configuration. It reads
     * stepIgnoreExpressions from the stored configuration JSON, splits it on semicolons and adds
     * the parts to the configuration's run steps filter. The re-serialized configuration is then
     * stored as the entry payload, along with its new size.
     */
    private void initializeRunStepsFilter() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    CPI_INTEGRATION_OBJECT_DATA_RUN_STEPS_FILTER_IS_INITIALIZED
                );
                if (property == null || property.getValue().equals("false")) {
                    IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(defaultOrganizationId);
                    integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
                    integrationObjectSearchCriteria.setInitObjectData(true);
                    integrationObjectSearchCriteria.setInitTestConfiguration(true);
                    List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, true);

                    for (IntegrationObject integrationObject : integrationObjects) {
                        // Objects without a test configuration id have no entry to update and are
                        // skipped.
                        if (integrationObject.getTestConfigurationId() != null) {
                            IntegrationObject.TestConfiguration testConfiguration = integrationObject.getTestConfiguration();
                            ExternalConfigurationStoreEntry testConfigurationEntry = batchExternalConfigurationStoreEntryMapper.getById(integrationObject.getTestConfigurationId());
                            // The entry payload is decoded as UTF-8 and parsed as JSON. A missing
                            // stepIgnoreExpressions key reads as "" and leads to the skip below.
                            JSONObject testConfigurationJsonObject = new JSONObject(new String(testConfigurationEntry.getPayload(), StandardCharsets.UTF_8));
                            String stepIgnoreExpressions = testConfigurationJsonObject.optString("stepIgnoreExpressions");
                            if (StringUtils.isEmpty(stepIgnoreExpressions)) {
                                continue;
                            }
                            // String.split drops trailing empty parts: "a;b;" gives a and b, while
                            // "a;;b" gives a, an empty string and b.
                            testConfiguration.getRunStepsFilter().addAll(Arrays.asList(stepIgnoreExpressions.split(";")));
                            // The payload is rebuilt from the integration object's loaded test
                            // configuration. payloadSize is then set to the UTF-8 byte length of
                            // that new payload, not its character count.
                            testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(integrationObject.getTestConfiguration()).getBytes(StandardCharsets.UTF_8));
                            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);
                            batchExternalConfigurationStoreEntryMapper.update(testConfigurationEntry);
                        }
                    }

                    updateProperty(property, CPI_INTEGRATION_OBJECT_DATA_RUN_STEPS_FILTER_IS_INITIALIZED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot initializeRunStepsFilter: ", e);
        }
    }

    /**
     * Copies the message, partner and order expressions of each recording request, read through
     * the Migration_2_15 mapper, into a used recording configuration stored in the request's
     * additional data. The configuration starts from the request's integration object recording
     * configuration, or from an empty one.
     */
    private void migrateDeprecatedRecordingParameters() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    DEPRECATED_RECORDING_PARAMETERS_ARE_MIGRATED
                );
                if (property == null || property.getValue().equals("false")) {
                    List<RecordingRequest> recordingRequests = batchRecordingRequestMapper.searchByCriteria(
                        new RecordingRequestSearchCriteria(defaultOrganizationId)
                    );
                    // With no recording requests there is nothing to copy, so the flag is set and
                    // the step ends.
                    if (CollectionUtils.isEmpty(recordingRequests)) {
                        updateProperty(property, DEPRECATED_RECORDING_PARAMETERS_ARE_MIGRATED, batchPropertyMapper);
                        return;
                    }
                    // Probes the first request. A null result or any exception from the query ends
                    // the step with the flag set, so the per-request loop below runs only when the
                    // query works.
                    try {
                        TripleOfStrings result = batchMigration_2_15_mapper
                            .getMessageAndPartnerAndOrderExpressionsByRecordingRequestId(recordingRequests.get(0).getId());
                        if (result == null) {
                            throw new IllegalStateException("Tuple was expected");
                        }
                    } catch (Exception ex) {
                        log.error(
                            "Couldn't fetch deprecated parameters 'msg_expr, partner_expr, order_expr' of recording request from database, " +
                                "probably columns were already deleted",
                            ex
                        );
                        updateProperty(property, DEPRECATED_RECORDING_PARAMETERS_ARE_MIGRATED, batchPropertyMapper);
                        return;
                    }
                    // The agent object ids of all requests select the integration objects, which
                    // are loaded with their recording configurations and mapped by id.
                    List<String> agentObjectIds = getValuesList(recordingRequests, RecordingRequest::getAgentObjectId);
                    IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(defaultOrganizationId);
                    integrationObjectSearchCriteria.setIntegrationObjectIds(agentObjectIds);
                    integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
                    Map<String, IntegrationObject> integrationObjectMap = buildMapFromList(
                        integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, true),
                        AbstractEntity::getId,
                        IntegrationObject::getSelf
                    );
                    // Requests that already hold a used recording configuration are left
                    // unchanged.
                    for (RecordingRequest recordingRequest : recordingRequests) {
                        if (recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration() != null) {
                            continue;
                        }

                        IntegrationObject.RecordingConfiguration usedRecordingConfiguration = integrationObjectMap.get(
                            recordingRequest.getAgentObjectId()
                        ).getRecordingConfiguration();
                        if (usedRecordingConfiguration == null) {
                            usedRecordingConfiguration = new IntegrationObject.RecordingConfiguration();
                        }
                        // The three expressions replace the configuration's values: left is the
                        // message expression, middle the partner expression and right the order
                        // expressions.
                        TripleOfStrings messagePartnerAndOrderExpressions =
                            batchMigration_2_15_mapper.getMessageAndPartnerAndOrderExpressionsByRecordingRequestId(recordingRequest.getId());
                        usedRecordingConfiguration.setMessageExpression(messagePartnerAndOrderExpressions.getLeft());
                        usedRecordingConfiguration.setPartnerExpression(messagePartnerAndOrderExpressions.getMiddle());
                        usedRecordingConfiguration.setOrderExpressions(messagePartnerAndOrderExpressions.getRight());
                        // record3rdStageMessage is read from the request's raw additional data and
                        // defaults to false when the key is missing. With blank additional data,
                        // the configuration's value is not touched.
                        if (StringUtils.isNotBlank(recordingRequest.getAdditionalData())) {
                            JSONObject recordingRequestAdditionalDataJsonObject = new JSONObject(recordingRequest.getAdditionalData());
                            usedRecordingConfiguration.setRecord3rdStageMessage(
                                recordingRequestAdditionalDataJsonObject.optBoolean(
                                    "record3rdStageMessage",
                                    false
                                )
                            );
                        }
                        recordingRequest.getDeserializedAdditionalData().setUsedRecordingConfiguration(usedRecordingConfiguration);
                        recordingRequest.serializeAdditionalData();
                        batchRecordingRequestMapper.update(recordingRequest);
                    }

                    updateProperty(property, DEPRECATED_RECORDING_PARAMETERS_ARE_MIGRATED, batchPropertyMapper);
                }
            });

        } catch (Exception e) {
            log.error("Cannot migrateDeprecatedRecordingParameters: ", e);
        }
    }

    /**
     * Sets the platform of each comparison settings data record to the platform of its agent.
     * Pairs read through the Migration_2_15 mapper give the record id and the agent id. Records
     * without an agent id are skipped.
     */
    private void initializeComparisonSettingsDataAgentPlatform() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    COMPARISON_SETTINGS_DATA_AGENT_PLATFORM_IS_INITIALIZED
                );
                if (property == null || property.getValue().equals("false")) {
                    AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(defaultOrganizationId);
                    // Agents are limited to PRO and CPI, so only those agents can be found by id
                    // below.
                    agentSearchCriteria.setPlatforms(Arrays.asList(Platform.PRO, Platform.CPI));
                    List<Agent> agents = batchAgentMapper.searchByCriteria(agentSearchCriteria);
                    Map<String, Agent> agentMap = buildIdToObjectMap(agents, AbstractEntity::getId);

                    List<PairOfStrings> comparisonSettingsDataIdAndAgentIdPairs =
                        batchMigration_2_15_mapper.getComparisonSettingsDataIdAndAgentId(defaultOrganizationId);
                    for (PairOfStrings pair : comparisonSettingsDataIdAndAgentIdPairs) {
                        String agentId = pair.getRight();
                        if (agentId == null) {
                            continue;
                        }
                        Agent agent = agentMap.get(agentId);
                        // Precondition: every non-null agent id must belong to a PRO or CPI agent,
                        // because the agent taken from the map is used directly.
                        batchMigration_2_15_mapper.updateComparisonSettingsDataPlatform(pair.getLeft(), agent.getPlatform());
                    }

                    updateProperty(property, COMPARISON_SETTINGS_DATA_AGENT_PLATFORM_IS_INITIALIZED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot initializeComparisonSettingsDataAgentPlatform: ", e);
        }
    }

    /**
     * Finds the key value map name in each API policy's XML payload and stores it in the policy's
     * additional data. Only the current live versions are searched. Policies without a payload
     * entry produce a warning and are skipped, and policies whose XML has no match are left
     * unchanged.
     */
    private void fillKeyValueMappingNameInApiPolicies() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    KEY_VALUE_MAPPING_NAME_IN_API_POLICIES_IS_INITIALIZED
                );
                if (property == null || property.getValue().equals("false")) {
                    TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(defaultOrganizationId);
                    trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.API_POLICY));
                    trackedObjectSearchCriteria.useAliveActualVersion();
                    List<TrackedObject> apiPolicies = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);
                    for (TrackedObject apiPolicy : apiPolicies) {
                        BlobStoreEntry payload = batchBlobStoreEntryMapper.getByIdAndOrganizationId(apiPolicy.getPayloadId(), defaultOrganizationId);

                        if (payload == null) {
                            log.warn("Cannot find payload with id {}", apiPolicy.getPayloadId());
                            continue;
                        }

                        String xmlFile = new String(payload.getDecompressedPayload(), StandardCharsets.UTF_8);
                        // The pattern needs the KeyValueMapOperations start tag and mapIdentifier
                        // on the same line, since the dot does not match line breaks by default.
                        // Because the first .* is greedy, the last mapIdentifier on that line is
                        // captured. For <KeyValueMapOperations async="false"
                        // mapIdentifier="rates"> the group is rates. Only the first matching line
                        // is used.
                        Pattern keyValueMapNamePattern = Pattern.compile("<KeyValueMapOperations .*mapIdentifier=\"(.*?)\"");
                        Matcher matcher = keyValueMapNamePattern.matcher(xmlFile);

                        if (matcher.find()) {
                            apiPolicy.getDeserializedAdditionalData().setKeyValueMapName(matcher.group(1));
                            apiPolicy.serializeAdditionalData();
                            // Only the additional data column is written, by policy id.
                            batchTrackedObjectsMapper.updateAdditionalDataById(apiPolicy.getAdditionalData(), apiPolicy.getId());
                        }
                    }

                    updateProperty(property, KEY_VALUE_MAPPING_NAME_IN_API_POLICIES_IS_INITIALIZED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot fillKeyValueMappingNameInApiPolicies: ", e);
        }
    }

    /**
     * Detects the file type and encoding of every MESSAGE_PAYLOAD blob entry and stores both in
     * the entry's additional data, writing back only the metadata.
     */
    private void initializeFileTypeAndEncodingOfMessagePayloads() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    FILE_TYPE_AND_ENCODING_OF_MESSAGE_PAYLOADS_ARE_INITIALIZED
                );
                if (property == null || property.getValue().equals("false")) {
                    BlobStoreEntrySearchCriteria messagePayloadsSearchCriteria = new BlobStoreEntrySearchCriteria(defaultOrganizationId);
                    messagePayloadsSearchCriteria.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD.name());
                    // The list is read without payloads, and each entry is re-read with its
                    // payload inside the loop, so payload bytes are loaded one entry at a time.
                    List<BlobStoreEntry> messageMetadataEntries = batchBlobStoreEntryMapper.searchWithoutPayloadsByCriteria(messagePayloadsSearchCriteria);
                    log.info("{} message metadata entries are prepared for initialization of file type and encoding", messageMetadataEntries.size());
                    int counter = 0;
                    for (BlobStoreEntry messageMetadataEntry : messageMetadataEntries) {
                        BlobStoreEntry metadataEntryWithPayload = batchBlobStoreEntryMapper
                            .getByIdAndOrganizationId(messageMetadataEntry.getId(), messageMetadataEntry.getOrganizationId());

                        // counter is incremented before the check, so progress is logged after the
                        // 1000th entry, the 2000th, and so on.
                        if (++counter % 1000 == 0) {
                            log.info("{} of {} message metadata entries are processed", counter, messageMetadataEntries.size());
                        }

                        byte[] payload = metadataEntryWithPayload.getDecompressedPayload();
                        // Both values are derived from the same decompressed bytes.
                        metadataEntryWithPayload.getDeserializedAdditionalData().setFileType(DocumentHelper.identifyFileType(payload));
                        metadataEntryWithPayload.getDeserializedAdditionalData().setEncoding(BlobStoreEntry.determineEncoding(payload));
                        metadataEntryWithPayload.serializeAdditionalData();
                        batchBlobStoreEntryMapper.updateOnlyMetadata(metadataEntryWithPayload);
                    }
                    log.info("{} message metadata entries were processed", messageMetadataEntries.size());

                    updateProperty(property, FILE_TYPE_AND_ENCODING_OF_MESSAGE_PAYLOADS_ARE_INITIALIZED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot initializeFileTypeAndEncodingOfMessagePayloads: ", e);
        }
    }

    /**
     * Scans every rule of the default organization for additional data that is non-empty but
     * cannot be deserialized, and hands each such rule to the unwrapping helper below. Rules the
     * helper cannot parse are logged there, and the flag is still set.
     */
    private void fixRulesAdditionalData() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    RULES_ADDITIONAL_DATA_IS_FIXED
                );
                if (property == null || property.getValue().equals("false")) {
                    RuleSearchCriteria ruleSearchCriteria = new RuleSearchCriteria(defaultOrganizationId);
                    List<Rule> rules = ruleDao.searchByCriteriaWithoutTestXml(ruleSearchCriteria, true);

                    for (Rule rule : rules) {
                        // Null or empty additional data is skipped rather than treated as
                        // unparsable.
                        if (StringUtils.isEmpty(rule.getAdditionalData())) {
                            continue;
                        }
                        // Only a DataDeserializationException makes parsing return null; rules
                        // that parse are left unchanged.
                        Rule.AdditionalData parseRuleAdditionalData = parseRuleAdditionalData(rule.getAdditionalData());
                        if (parseRuleAdditionalData == null) {
                            fixAdditionalDataForRule(rule);
                        }
                    }

                    updateProperty(property, RULES_ADDITIONAL_DATA_IS_FIXED, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot fixRuleAdditionalData: ", e);
        }
    }

    /**
     * Works on the regression test run results returned by the Migration_2108 mapper, in pages of
     * 1000. For each result it creates SENT message runs for every inbound message of the result's
     * group and links them to the result. It then sets the results to the not-received status.
     * Results without a group id, or without messages for their group, are collected as skipped
     * and reported at the end.
     */
    private void createMessageRunsAndUpdateRunStatusesForUnfinishedTestRunResults() {
        try {
            TransactionTemplate tmpl = new TransactionTemplate(platformTransactionManager);
            tmpl.executeWithoutResult(status -> {
                Property property = batchPropertyMapper.getByOrganizationIdAndName(
                    defaultOrganizationId,
                    MESSAGE_RUNS_WERE_CREATED_AND_RESULT_STATUSES_WERE_UPDATED_FOR_UNFINISHED_TEST_RUN_RESULTS
                );
                if (property == null || property.getValue().equals("false")) {
                    // The page size passed to the paged query; the iteration count below uses the
                    // same 1000 written as a literal.
                    int countOfObjects = 1_000;
                    int countOfTestRunResults = batchMigration_2108_Mapper.getCountOfRegressionTestRunResultsWithWrongRunStatuses(defaultOrganizationId);
                    // Ceiling division of the initial count: 2500 results give 2 + 1 = 3 pages,
                    // 3000 give exactly 3, and 0 gives none. The count is read once, so the number
                    // of pages is fixed before the first page is read.
                    int countOfIterations = countOfTestRunResults % 1_000 == 0 ? countOfTestRunResults / 1000 : countOfTestRunResults / 1000 + 1;
                    // These two values persist across pages. A group whose message runs were
                    // created at the end of one page is reused by the first results of the next
                    // page if they have the same group id.
                    String currentInboundGroupId = null;
                    Set<String> messageRunIdsForCurrentGroupId = new HashSet<>();
                    // Holds the ids of results left as they are. It grows across pages, feeds the
                    // offset of the paged query and is excluded from every status update.
                    Set<String> testRunResultIdsThatWillNotBeUpdated = new HashSet<>();

                    log.info("{} test run results will be processed, count of iterations {}", countOfTestRunResults, countOfIterations);
                    for (int ind = 0; ind < countOfIterations; ind++) {
                        if (ind % 10 == 0) {
                            log.info("{} of {} iterations were finished", ind, countOfIterations);
                        }

                        // Skipped results still match the query and come before the unread ones,
                        // so the offset is the number of results skipped so far.
                        List<TestRunResult> testRunResults = batchMigration_2108_Mapper.getRegressionTestRunResultsWithWrongRunStatuses(
                            defaultOrganizationId,
                            testRunResultIdsThatWillNotBeUpdated.size(),
                            countOfObjects
                        );
                        // Messages for all group ids of the page are fetched in one search and
                        // split per group.
                        Set<String> groupIds = getValuesSet(testRunResults, TestRunResult::getGroupId);

                        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(defaultOrganizationId);
                        messageSearchCriteria.setGroupIds(new ArrayList<>(groupIds));
                        Map<String, MutablePair<List<Message>, List<Message>>> messagesByGroup = Message.splitMessagesByGroup(
                            batchMessageMapper.searchByCriteria(messageSearchCriteria)
                        );

                        for (TestRunResult testRunResult : testRunResults) {
                            // A result without a group id cannot be matched to messages and is
                            // skipped.
                            if (testRunResult.getGroupId() == null) {
                                testRunResultIdsThatWillNotBeUpdated.add(testRunResult.getId());
                                continue;
                            }

                            // Runs are created only when the group id differs from the last one
                            // handled. Consecutive results of one group therefore share the same
                            // runs, while a group that comes back after another group gets a new
                            // set.
                            if (!testRunResult.getGroupId().equals(currentInboundGroupId)) {
                                // A group with no messages in this page's search skips the result
                                // without changing currentInboundGroupId. The next result is still
                                // compared with the last group that had runs created.
                                if (!messagesByGroup.containsKey(testRunResult.getGroupId())) {
                                    testRunResultIdsThatWillNotBeUpdated.add(testRunResult.getId());
                                    continue;
                                }

                                currentInboundGroupId = testRunResult.getGroupId();
                                messageRunIdsForCurrentGroupId = new HashSet<>();

                                // Only the left list of the group's pair is used, as the inbound
                                // messages.
                                List<Message> inboundMessages = messagesByGroup.get(testRunResult.getGroupId()).getLeft();
                                for (Message inboundMessage : inboundMessages) {
                                    String externalId = null;
                                    // External ids are worked out only for messages whose source
                                    // platform is PRO; other messages get a null external message
                                    // id.
                                    if (inboundMessage.getDeserializedAdditionalData().getSourceSystemPlatform().equals(Platform.PRO)) {
                                        externalId = TestRunResult.generateTestMessageIdFromTestRunIdAndInboundMessageId(
                                            testRunResult.getTestRunId(),
                                            inboundMessage.getId(),
                                            false
                                        );
                                        // Tries the id generated with false first, then the one
                                        // generated with true, keeping whichever is among the
                                        // result's external message ids; if neither is, the id is
                                        // null. With ids {X} and the false form giving X, X is
                                        // kept. If only the true form is present, that one is
                                        // used. A missing set counts as empty, which always yields
                                        // null.
                                        Set<String> externalMessageIds = testRunResult.getDeserializedAdditionalData().getExternalMessageIds() != null
                                            ? testRunResult.getDeserializedAdditionalData().getExternalMessageIds() : new HashSet<>();
                                        if (!externalMessageIds.contains(externalId)) {
                                            externalId = TestRunResult.generateTestMessageIdFromTestRunIdAndInboundMessageId(
                                                testRunResult.getTestRunId(),
                                                inboundMessage.getId(),
                                                true
                                            );
                                        }
                                        if (!externalMessageIds.contains(externalId)) {
                                            externalId = null;
                                        }
                                    }
                                    // Each inbound message gets one run with status SENT, the
                                    // result's test run id and group id, and the error message
                                    // from the result's additional data.
                                    MessageRun messageRun = new MessageRun();
                                    messageRun.setOrganizationId(defaultOrganizationId);
                                    messageRun.setTestRunId(testRunResult.getTestRunId());
                                    messageRun.setInboundMessageId(inboundMessage.getId());
                                    messageRun.setMessageGroupId(testRunResult.getGroupId());
                                    messageRun.setExternalMessageId(externalId);
                                    messageRun.setRunStatus(MessageRunStatus.SENT);
                                    messageRun.setErrorMessage(testRunResult.getDeserializedAdditionalData().getErrorMessage());
                                    // The run id is read after the insert call and kept for
                                    // linking.
                                    messageRunDao.insert(messageRun, true);
                                    messageRunIdsForCurrentGroupId.add(messageRun.getId());
                                }
                            }
                            // Every result reaching this point is linked to the current group's
                            // runs, whether it created them or only shares the group.
                            messageRunIdsForCurrentGroupId.forEach(
                                messageRunId -> messageRunDao.addLinkBetweenMessageRunAndTestRunResult(messageRunId, testRunResult.getId(), true)
                            );
                        }
                        // The ids of this page's results, minus every id skipped so far, are the
                        // ones whose status is changed.
                        Set<String> testRunIds = getValuesSet(testRunResults, AbstractEntity::getId);
                        SetUtils.SetView<String> view = SetUtils.difference(testRunIds, testRunResultIdsThatWillNotBeUpdated);
                        batchMigration_2108_Mapper.setNotReceivedStatusToTestRunResultsInsteadOfWrongStatusesByIds(
                            defaultOrganizationId,
                            new ArrayList<>(view)
                        );
                    }

                    // Runs once after all pages, through a separate mapper call that covers
                    // base-line test cases.
                    batchMigration_2108_Mapper.setNotReceivedStatusToTestRunResultsInsteadOfWrongStatusesForBaseLineTestCases(defaultOrganizationId);

                    // The processed count is the initial total minus the skipped count rather than
                    // a count kept in the loop.
                    log.info(
                        "{} test run results were processed, {} test run results were skipped",
                        countOfTestRunResults - testRunResultIdsThatWillNotBeUpdated.size(),
                        testRunResultIdsThatWillNotBeUpdated.size()
                    );

                    if (CollectionUtils.isEmpty(testRunResultIdsThatWillNotBeUpdated)) {
                        log.info("Message runs were created and statuses were updated for all test runs results with wrong run statuses.");
                    } else {
                        log.warn(
                            "Message runs were created and statuses were updated for not all test runs results with wrong run statuses. Skipped object ids:\n" +
                                StringUtils.join(testRunResultIdsThatWillNotBeUpdated, ", ")
                        );
                    }
                    // The flag is set even when results were skipped; those results are only
                    // listed in the warning above.
                    updateProperty(property, MESSAGE_RUNS_WERE_CREATED_AND_RESULT_STATUSES_WERE_UPDATED_FOR_UNFINISHED_TEST_RUN_RESULTS, batchPropertyMapper);
                }
            });
        } catch (Exception e) {
            log.error("Cannot createMessageRunsAndUpdateRunStatusesForUnfinishedTestRunResults: ", e);
        }
    }

    /**
     * Returns the deserialized rule additional data, or null when deserialization throws
     * DataDeserializationException; other exceptions pass on to the caller.
     */
    private Rule.AdditionalData parseRuleAdditionalData(String additionalData) {
        try {
            return Rule.deserializeAdditionalData(additionalData);
        } catch (DataDeserializationException ex) {
            return null;
        }
    }

    /**
     * Unwraps rule additional data stored as a JSON string literal, one layer per pass, for up to
     * 20 passes, until the text deserializes as rule additional data. The result is then stored
     * through RuleDao. For stored text that is a quoted string holding {\"a\":1}, one pass reads
     * it as a String and yields {"a":1}, which is then tried.
     */
    private void fixAdditionalDataForRule(Rule rule) {
        // Declared outside the try so the catch block can log how many passes ran.
        int i = 0;
        try {
            String additionalData = rule.getAdditionalData();
            Rule.AdditionalData parsedAdditionalData = null;

            // The limit of 20 bounds the loop for text that keeps unwrapping to further strings
            // without ever parsing.
            while (parsedAdditionalData == null && i < 20) {
                i++;
                // readValue with String.class reads the text as one JSON string and returns its
                // content. Text that is not a JSON string throws, and the catch below logs it.
                additionalData = jsonObjectMapper.readValue(additionalData, String.class);
                parsedAdditionalData = parseRuleAdditionalData(additionalData);
            }

            // When no pass parses, the rule is only logged and not written.
            if (parsedAdditionalData != null) {
                rule.setDeserializedAdditionalData(parsedAdditionalData);
                rule.serializeAdditionalData();
                ruleDao.update(rule, true);
                log.info("additional data is fixed for rule {}: {}", rule.getId(), parsedAdditionalData);
            } else {
                // The logged text is the stored value before any unwrapping.
                log.error("Can't fix additional data for rule {}: {}. Number of iterations: {}", rule.getId(), rule.getAdditionalData(), i);
            }
        } catch (Exception ex) {
            log.error(
                String.format(
                    "Can't fix additional data for rule %s: %s. Number of iterations: %d. Exception: ",
                    rule.getId(),
                    rule.getAdditionalData(),
                    i
                ),
                ex
            );
        }
    }
    
    /**
     * Marks a step as done. When no property was read, it inserts a new Property with the given
     * name, the default organization and value "true"; otherwise it sets the existing one to
     * "true" and updates it. Callers pass the mapper that read the flag and call this last in
     * their transaction, so the flag commits together with the step's data changes.
     */
    private void updateProperty(Property property, String propertyName, PropertyMapper propertyMapper) {
        if (property == null) {
            property = new Property();
            property.setName(propertyName);
            property.setOrganizationId(defaultOrganizationId);
            property.setValue("true");
            propertyMapper.insert(property);
        } else {
            property.setValue("true");
            propertyMapper.update(property);
        }
    }
}
