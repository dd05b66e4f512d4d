/*
 * Manages integration objects for an organization. It stores their test and recording
 * configurations as serialized external configuration store entries, validates and updates PRO and
 * CPI object data, and maps objects of a source agent onto matching objects of licensed test
 * systems. Most public methods load the object through IntegrationObjectSearchService scoped by
 * organization id, validate the input, change the deserialized data and then serialize it before
 * handing it to a DAO, so serialization has to follow every change. Configuration saves go through
 * two shared helpers, which create and link a store entry on first use and overwrite its payload
 * afterwards. Failures surface as ApplicationException, often wrapping the cause together with the
 * object's title and id.
 */
package com.garravan.irt.testing.integrationobject;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.response.ReceiverMetadataResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.Credential;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.CredentialType;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageMappingFunctions;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.common.model.util.MessageMappingObject;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.CredentialDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.ProIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.ScenarioMappingSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.resttemplate.RestTemplateService;
import com.garravan.irt.testing.integrationobject.cpi.IgnoreMplsFromNotStandardSenderAdaptersValidator;
import com.garravan.irt.testing.integrationobject.dto.UpdateCpiIntegrationObjectAdditionalDataRequest;
import com.garravan.irt.testing.integrationobject.dto.UpdateRecordingAndTestConfigOrderExpressionsRequest;
import com.garravan.irt.testing.scenariomapping.dto.ApplyScenarioMappingRequest;
import com.garravan.irt.testing.scenariomapping.dto.ApplyScenarioMappingResponse;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationObjectService implements IntegrationObjectServiceFacade {

    /**
     * DAO wrappers used for direct reads and writes. Several of their write methods take a
     * batchMode flag. Methods here set that flag to false locally, except where it arrives as a
     * parameter.
     */
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final ProIntegrationObjectDataDao proIntegrationObjectDataDao;
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final TestCaseDao testCaseDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final TestingTemplateDao testingTemplateDao;
    private final AgentDao agentDao;
    private final CredentialDao credentialDao;
    /**
     * Saves audit entries. detachTestCases assembles its entry with the static helpers of
     * AuditService and saves it through this instance.
     */
    private final AuditService auditService;
    private final ScenarioMappingSearchService scenarioMappingSearchService;
    /**
     * Supplies the current user's email or name for debug logs and audit entries.
     */
    private final UserSearchService userSearchService;
    /**
     * Holds rest template entries keyed by integration object id; updateCpiIntegrationObjectData
     * deletes them when OAuth settings or the client secret change.
     */
    private final RestTemplateService restTemplateService;
    /**
     * Main read path for integration objects. Every search in this class that later reads concrete
     * object data sets initObjectData on its criteria first.
     */
    private final IntegrationObjectSearchService integrationObjectSearchService;
    /**
     * Can change a PRO object's deserialized additional data. Both callers serialize afterwards,
     * so its changes reach the stored string.
     */
    private final IntegrationObjectAnalyzer integrationObjectAnalyzer;
    /**
     * Reads integrated configurations from the integration directory reached through an agent's
     * connection properties.
     */
    private final IntegratedConfigurationClient integratedConfigurationClient;

    /**
     * Saves the test configuration as an external configuration store entry, which is referenced from
     * the integration object by its test configuration id.
     */
    @Transactional
    @Override
    public void updateTestConfiguration(String integrationObjectId, IntegrationObject.TestConfiguration testConfiguration, String organizationId) {
        // The argument list is evaluated before log.debug runs, so the current user's email is
        // looked up even when debug logging is off.
        log.debug(
                "#updateTestConfiguration(String integrationObjectId, IntegrationObject.TestConfiguration testConfiguration, String organizationId): {}, {}, {}, run by {}",
                integrationObjectId,
                testConfiguration,
                organizationId,
                userSearchService.retrieveCurrentUserEmail(false)
        );
        // Every lookup and write in this method runs with batch mode off.
        boolean batchMode = false;
        // This check sits outside the try, so a null or empty id fails with the Assert error
        // itself rather than a wrapped ApplicationException.
        Assert.isTrue(StringUtils.isNotEmpty(integrationObjectId), "Integration Object Id must be not blank!");
        // Declared outside the try so that the catch can put the object's title into the message
        // once the object has been loaded.
        IntegrationObject integrationObject = null;
        try {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
            integrationObjectSearchCriteria.setInitObjectData(true);
            // Loads the object together with its concrete object data, which
            // validateTestConfiguration needs to read the PRO processing type.
            List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
            if (CollectionUtils.isEmpty(integrationObjects)) {
                // Thrown inside the try, so the catch below wraps it again in a message prefixed
                // with the id.
                throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
            }
            integrationObject = integrationObjects.get(0);
            // Validation runs before the trimming below. It rejects null components and interfaces
            // as well as blank component ids, names, namespaces and regexes, so every field that
            // is trimmed next is known to be non-null.
            validateTestConfiguration(testConfiguration, integrationObject);

            // Normalizes the validated aggregation settings in place on the passed configuration,
            // so the trimmed values are the ones that get serialized.
            if (testConfiguration.isHasAggregationSettings()) {
                IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings = testConfiguration.getAggregationSettings();
                // A blank or null sender party id is stored as an empty string, so "  " becomes
                // "". A non-blank party id is kept exactly as given, without trimming.
                if (StringUtils.isBlank(aggregationSettings.getSenderComponent().getPartyID())) {
                    aggregationSettings.getSenderComponent().setPartyID("");
                }
                aggregationSettings.getSenderComponent().setComponentID(aggregationSettings.getSenderComponent().getComponentID().trim());
                aggregationSettings.getSenderInterface().setName(aggregationSettings.getSenderInterface().getName().trim());
                aggregationSettings.getSenderInterface().setNamespace(aggregationSettings.getSenderInterface().getNamespace().trim());

                // Receiver party id follows the same rule as the sender side: blank or null
                // becomes "", anything else stays untouched.
                if (StringUtils.isBlank(aggregationSettings.getReceiverComponent().getPartyID())) {
                    aggregationSettings.getReceiverComponent().setPartyID("");
                }
                aggregationSettings.getReceiverComponent().setComponentID(aggregationSettings.getReceiverComponent().getComponentID().trim());
                aggregationSettings.getReceiverInterface().setName(aggregationSettings.getReceiverInterface().getName().trim());
                aggregationSettings.getReceiverInterface().setNamespace(aggregationSettings.getReceiverInterface().getNamespace().trim());

                // Only surrounding whitespace is removed from the correlation regexes, so "
                // ^ID-(\d+)$ " becomes "^ID-(\d+)$". The expressions are not compiled or checked
                // here.
                aggregationSettings.setInboundMessageCorrelationIdRegex(aggregationSettings.getInboundMessageCorrelationIdRegex().trim());
                aggregationSettings.setOutboundMessageCorrelationIdRegex(aggregationSettings.getOutboundMessageCorrelationIdRegex().trim());
            }

            // Removes duplicate item ignore expressions while keeping first-seen order, then
            // stores them joined by ";". For example, a parsed ["a", "b", "a"] is saved as "a;b",
            // and an empty parse result joins to "".
            Set<String> itemIgnoreExpressions = new LinkedHashSet<>(testConfiguration.parseItemIgnoreExpressions());
            testConfiguration.setItemIgnoreExpressions(StringUtils.join(itemIgnoreExpressions, ";"));
            // Message-property ignore expressions get the same de-duplication and ";" join as the
            // item expressions.
            Set<String> messagePropertiesIgnoreExpressions = new LinkedHashSet<>(testConfiguration.parseMessagePropertiesIgnoreExpressions());
            testConfiguration.setMessagePropertiesIgnoreExpressions(StringUtils.join(messagePropertiesIgnoreExpressions, ";"));

            // Persists the normalized configuration. The integration object row itself is written
            // only when a new store entry has to be created.
            saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(integrationObject, testConfiguration, batchMode);
        } catch (Exception ex) {
            // The title is available only after the object was loaded. Failures before that report
            // the bare id.
            if (integrationObject != null) {
                throw new ApplicationException(
                        String.format(
                                "Error occurred while updating test configuration for integration object %s (%s): %s",
                                integrationObject.getTitle(),
                                integrationObjectId,
                                ex.getMessage()
                        ),
                        ex
                );
            } else {
                throw new ApplicationException(
                        String.format(
                                "Error occurred while updating test configuration for integration object %s: %s",
                                integrationObjectId,
                                ex.getMessage()
                        ),
                        ex
                );
            }
        }
    }

    /**
     * Saves the test order expression and the recording order expression independently. Each one
     * is written only when it differs from the stored value, so a request matching both writes
     * nothing.
     */
    @Transactional
    @Override
    public void updateRecordingAndTestConfigOrderExpressions(String integrationObjectId, String organizationId, UpdateRecordingAndTestConfigOrderExpressionsRequest request) {
        log.debug(
                "#updateRecordingAndTestConfigOrderExpressions(String integrationObjectId, String organizationId, UpdateRecordingAndTestConfigOrderExpressionsRequest request): {}, {}, {}",
                integrationObjectId,
                organizationId,
                request
        );
        boolean batchMode = false;
        Assert.isTrue(StringUtils.isNotEmpty(integrationObjectId), "Integration Object Id must be not blank!");
        IntegrationObject integrationObject = null;
        try {
            // The loaded object's test and recording configurations are dereferenced below without
            // null checks, so both must be present on objects returned by this lookup.
            integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId);
            if (integrationObject == null) {
                throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
            }

            // Objects.equals treats two nulls as equal. Clearing an expression that is already
            // null therefore writes nothing, while changing "a" to null triggers a save.
            if (!Objects.equals(integrationObject.getTestConfiguration().getOrderExpressions(), request.getTestOrderExpression())) {
                integrationObject.getTestConfiguration().setOrderExpressions(request.getTestOrderExpression());
                // The loaded configuration is changed in place and passed back in full, so its
                // other test settings are re-serialized unchanged alongside the new expression.
                saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(integrationObject, integrationObject.getTestConfiguration(), batchMode);
            }

            if (!Objects.equals(integrationObject.getRecordingConfiguration().getOrderExpressions(), request.getRecordingOrderExpression())) {
                integrationObject.getRecordingConfiguration().setOrderExpressions(request.getRecordingOrderExpression());
                // Goes through the recording save helper, which calls the store DAO overloads
                // without a batch flag.
                saveRecordingConfigurationAndUpdateIntegrationObjectIfNecessary(integrationObject.getRecordingConfiguration(), organizationId, integrationObject);
            }
        } catch (Exception ex) {
            // Same wrapping rule as the other update methods, folded into one message: "title
            // (id)" once the object is loaded, otherwise just the id.
            throw new ApplicationException(
                    "Error occurred while updating test and recording configuration for integration object %s: %s".formatted(
                            integrationObject != null ? "%s (%s)".formatted(integrationObject.getTitle(), integrationObjectId) : integrationObjectId,
                            ex.getMessage()
                    ),
                    ex
            );
        }
    }

    public void saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(
            IntegrationObject integrationObject,
            IntegrationObject.TestConfiguration testConfiguration,
            boolean batchMode
    ) {
        if (integrationObject.getTestConfigurationId() != null) {
            // The stored id is used directly, so it must point at an existing entry.
            ExternalConfigurationStoreEntry testConfigurationEntry = externalConfigurationStoreEntryDao.getById(integrationObject.getTestConfigurationId(), batchMode);
            testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
            // The size is the UTF-8 byte count, not the character count. For example, a payload
            // containing one "é" counts that character as 2 bytes.
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);
            externalConfigurationStoreEntryDao.update(testConfigurationEntry, batchMode);
        } else {
            ExternalConfigurationStoreEntry testConfigurationEntry = new ExternalConfigurationStoreEntry();
            testConfigurationEntry.setOrganizationId(integrationObject.getOrganizationId());
            testConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);
            testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);

            // The entry's id is read before insert and copied onto the object, so the object
            // update that follows stores the link to the new entry.
            integrationObject.setTestConfigurationId(testConfigurationEntry.getId());
            externalConfigurationStoreEntryDao.insert(testConfigurationEntry, batchMode);
            // Only this branch updates the integration object, because only this branch changes
            // the object's test configuration id.
            integrationObjectDao.update(integrationObject, batchMode);
        }
    }

    /**
     * Recording counterpart of the test configuration helper, storing an INT_OBJECT_REC_CONFIG
     * entry. It takes the organization id from its caller rather than from the object, and it uses
     * the DAO overloads without a batch flag.
     */
    private void saveRecordingConfigurationAndUpdateIntegrationObjectIfNecessary(
            IntegrationObject.RecordingConfiguration recordingConfiguration,
            String organizationId,
            IntegrationObject integrationObject
    ) {
        if (integrationObject.getRecordingConfigurationId() != null) {
            ExternalConfigurationStoreEntry recordingConfigurationEntry = externalConfigurationStoreEntryDao.getById(integrationObject.getRecordingConfigurationId());
            recordingConfigurationEntry.setPayload(IntegrationObject.serializeRecordingConfiguration(recordingConfiguration).getBytes(StandardCharsets.UTF_8));
            recordingConfigurationEntry.setPayloadSize(recordingConfigurationEntry.getPayload().length);
            externalConfigurationStoreEntryDao.update(recordingConfigurationEntry);
        } else {
            ExternalConfigurationStoreEntry recordingConfigurationEntry = new ExternalConfigurationStoreEntry();
            recordingConfigurationEntry.setOrganizationId(organizationId);
            recordingConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_REC_CONFIG);
            recordingConfigurationEntry.setPayload(IntegrationObject.serializeRecordingConfiguration(recordingConfiguration).getBytes(StandardCharsets.UTF_8));
            // The payload size is again the byte length of the UTF-8 encoding.
            recordingConfigurationEntry.setPayloadSize(recordingConfigurationEntry.getPayload().length);

            // Same order as for test configurations: link the new id, insert the entry, then
            // persist the object so the link is saved.
            integrationObject.setRecordingConfigurationId(recordingConfigurationEntry.getId());
            externalConfigurationStoreEntryDao.insert(recordingConfigurationEntry);
            integrationObjectDao.update(integrationObject);
        }
    }

    @Transactional
    @Override
    public void updateRecordingConfiguration(
            String integrationObjectId,
            IntegrationObject.RecordingConfiguration recordingConfiguration,
            String organizationId
    ) {
        boolean batchMode = false;
        log.debug(
                "#updateRecordingConfiguration(String integrationObjectId, IntegrationObject.RecordingConfiguration recordingConfiguration, String organizationId) : {}, {}, {}, run by {}",
                integrationObjectId,
                recordingConfiguration,
                organizationId,
                userSearchService.retrieveCurrentUserEmail(false)
        );
        // Sits outside the try, so an empty id fails directly instead of being wrapped with the
        // "Error occurred" message.
        Assert.isTrue(StringUtils.isNotEmpty(integrationObjectId), "Integration Object Id must be not blank!");
        IntegrationObject integrationObject = null;
        try {
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
            // Loads the object without its concrete object data, because only its ids,
            // organization link and title are used here.
            List<IntegrationObject> integrationObjects = integrationObjectDao.selectWithoutObjectDataByCriteria(integrationObjectSearchCriteria);
            if (CollectionUtils.isEmpty(integrationObjects)) {
                throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
            }
            integrationObject = integrationObjects.get(0);
            // Validation runs after the lookup, so an unknown id is reported before an invalid
            // configuration, and validation errors carry the object's title.
            validateRecordingConfiguration(recordingConfiguration);
            saveRecordingConfigurationAndUpdateIntegrationObjectIfNecessary(recordingConfiguration, organizationId, integrationObject);
        } catch (Exception ex) {
            if (integrationObject != null) {
                throw new ApplicationException(
                        String.format(
                                "Error occurred while updating recording configuration for integration object %s (%s): %s",
                                integrationObject.getTitle(),
                                integrationObjectId,
                                ExceptionUtils.getMessage(ex)
                        ),
                        ex
                );
            } else {
                throw new ApplicationException(
                        String.format(
                                "Error occurred while updating recording configuration for integration object %s: %s",
                                integrationObjectId,
                                ExceptionUtils.getMessage(ex)
                        ),
                        ex
                );
            }
        }
    }

    /**
     * Lists every receiver and interface pair configured in the integration directory for a PRO
     * object's message header. It loads the object with its data, builds connection properties
     * from the object's agent, reads the integrated configuration for that single header and
     * flattens it. Directory failures propagate as DirectoryOperationException.
     */
    public List<ReceiverMetadataResponse> retrieveReceiversFromIntegrationDirectory(
            String integrationObjectId,
            String organizationId
    ) throws DirectoryOperationException {
        log.debug("#retrieveReceiversFromIntegrationDirectory(String integrationObjectId): {}", integrationObjectId);
        // Only null is rejected here, unlike the emptiness checks of the update methods. An empty
        // id falls through to the search and ends in the not-found error.
        Assert.notNull(integrationObjectId, "Integration Object Id should not be null!");
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        List<IntegrationObject> integrationObjectResults = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);
        if (CollectionUtils.isEmpty(integrationObjectResults)) {
            throw new ApplicationException("Integration object with id = " + integrationObjectId + " not found");
        }
        IntegrationObject integrationObject = integrationObjectResults.get(0);

        // The connection comes from the agent that owns the object, so the directory queried is
        // the one reached through that agent.
        Agent agent = agentDao.getById(integrationObject.getAgentId());
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);

        // The object must carry PRO data. Its header identifies the integrated configuration to
        // read.
        MessageHeaderID header = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getHeader();

        List<IntegratedConfiguration> integratedConfigurationResults = integratedConfigurationClient.read(connectionProperties, Collections.singletonList(header));

        // When no configuration exists for the header, the method returns an empty mutable list
        // rather than an error.
        if (CollectionUtils.isEmpty(integratedConfigurationResults)) {
            return new ArrayList<>();
        }

        // Only the first returned configuration is used. The request asked for exactly one header.
        IntegratedConfiguration integratedConfiguration = integratedConfigurationResults.get(0);
        List<ReceiverMetadataResponse> receiverMetadataResponses = new ArrayList<>();
        // Emits one response per interface of every rule of every receiver. For example, receiver
        // R1 with one rule of two interfaces and R2 with one rule of one interface give three
        // entries, with R1 repeated for both of its interfaces.
        for (ReceiverInterfaces receiverInterface : integratedConfiguration.getReceiverInterfaces()) {
            for (IntegratedConfigurationReceiverInterfaceRule rule : receiverInterface.getReceiverInterfaceRule()) {
                for (DesignObjectID designObjectID : rule.getInterface()) {
                    ReceiverMetadataResponse receiverMetadataResponse = new ReceiverMetadataResponse(receiverInterface.getReceiver(), designObjectID);
                    receiverMetadataResponses.add(receiverMetadataResponse);
                }
            }
        }
        log.debug("receiverMetadataResponses = {}", receiverMetadataResponses);
        return receiverMetadataResponses;
    }

    @Override
    public void detachTestCases(String integrationObjectId, List<String> linkedTestCaseIds, String organizationId) {
        log.debug(
                "#detachTestCases(String integrationObjectId, List<String> linkedTestCaseIds, String organizationId): {}, {}, {}",
                integrationObjectId,
                linkedTestCaseIds,
                organizationId
        );
        boolean batchMode = false;
        Assert.notNull(integrationObjectId, "Integration Object Id should not be null");
        // An empty id list is rejected up front instead of silently deleting nothing.
        Assert.notEmpty(linkedTestCaseIds, "Linked Test Case Ids should not be empty");

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        List<IntegrationObject> intObjectsSearchResult = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);
        if (CollectionUtils.isEmpty(intObjectsSearchResult)) {
            throw new ApplicationException("Integration object with id " + integrationObjectId + " not found!");
        }
        IntegrationObject integrationObject = intObjectsSearchResult.get(0);

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(linkedTestCaseIds);
        // Only test cases found within the organization count. If none of the given ids match, the
        // call fails.
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, false);
        if (CollectionUtils.isEmpty(testCases)) {
            throw new ApplicationException("Test Cases with ids " + linkedTestCaseIds + " not found!");
        }

        // Replaces the requested ids with the ids actually found, so unknown ids are dropped
        // without error. For example, requesting ["t1", "x"] where only t1 exists detaches only
        // t1.
        linkedTestCaseIds = Utils.getValuesList(testCases, AbstractEntity::getId);

        AuditEntry testCaseAuditEntry = AuditService.objectLifecycleAuditEntry(
                userSearchService.retrieveCurrentUserName(false),
                EventName.CHANGED,
                organizationId
        );
        // The header wording follows the number of found test cases: plural for two or more,
        // singular for one.
        if (testCases.size() > 1) {
            testCaseAuditEntry.setMessageHeader("Test Cases were detached from Integration Object");
        } else {
            testCaseAuditEntry.setMessageHeader("Test Case was detached from Integration Object");
        }
        for (TestCase testCase : testCases) {
            AuditService.addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        }
        // The single entry links every detached test case and the integration object.
        AuditService.addIntegrationObjectLinkToAuditEntry(testCaseAuditEntry, integrationObject);

        // Link removal happens before the audit save, so the audit entry is written only after the
        // deletion call has returned.
        testCaseDao.deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(integrationObjectId, linkedTestCaseIds, batchMode);
        auditService.saveInTheSameTransaction(testCaseAuditEntry);
    }

    /**
     * Resolves, for each source integration object, its counterpart on every eligible test system.
     * Source objects come either from one agent or from an explicit id list. Each eligible test
     * system then adds at most one value per object: the object itself when the system is the
     * object's own agent, the first matching test object, or a null target when nothing matches.
     * Results are keyed by source object id.
     */
    @Override
    public ApplyScenarioMappingResponse applyScenarioMapping(ApplyScenarioMappingRequest applyScenarioMappingRequest, String organizationId) throws LicenseException {
        log.debug(
                "#applyScenarioMapping(ApplyScenarioMappingRequest applyScenarioMappingRequest, String organizationId): {}, {}",
                applyScenarioMappingRequest,
                organizationId
        );
        boolean batchMode = false;
        // Only the strategy is checked here. The agent id or the object id list is checked later,
        // depending on which strategy was chosen.
        Assert.notNull(applyScenarioMappingRequest.getStrategy(), "Strategy must be not null!");

        ApplyScenarioMappingResponse applyScenarioMappingResponse = new ApplyScenarioMappingResponse();
        applyScenarioMappingResponse.setUsedStrategy(applyScenarioMappingRequest.getStrategy());

        // Organization-wide scenario mapping, used only on the PRO path to translate message
        // headers between systems.
        ScenarioMapping scenarioMapping = scenarioMappingSearchService.getScenarioMapping(organizationId, batchMode);

        // The criteria hold only the organization, so every agent of the organization is loaded.
        AgentSearchCriteria licensedTestSystemsSearchCriteria = new AgentSearchCriteria(organizationId);

        List<Agent> licensedTestSystems = agentDao.searchByCriteria(licensedTestSystemsSearchCriteria);
        // Fails only when the organization has no agents at all. This check comes before
        // filtering, so an organization whose agents are all production systems passes it and
        // simply gets no mapping values.
        Assert.notEmpty(licensedTestSystems, "At least one agent must be linked as licensed tests system!");
        // The id map is built before filtering, so a source agent can still be looked up even if
        // it is a production system excluded from the candidate list.
        Map<String, Agent> licensedTestSystemsMap = Utils.buildIdToObjectMap(licensedTestSystems, Agent::getId);
        // Filters the list in place, keeping only agents that are not production systems, not
        // decentral adapter engines and not excluded from default test-system resolution. If
        // nothing remains, the response stays empty.
        CollectionUtils.filter(
                licensedTestSystems, licensedTestSystem -> (!licensedTestSystem.getDeserializedAdditionalData().isProductionSystem()) &&
                        (!licensedTestSystem.getDeserializedAdditionalData().isDecentralAdapterEngine()) &&
                        (!licensedTestSystem.getDeserializedAdditionalData().isDontResolveAsDefaultTestSystem())
        );

        // Insertion-ordered, so agents are processed in the order they were added.
        Map<String, List<IntegrationObject>> agentIdToIntegrationObjectsMap = new LinkedHashMap<>();

        // A strategy value other than these two cases leaves the map empty and returns a response
        // with no results.
        switch (applyScenarioMappingRequest.getStrategy()) {
            case ALL_INTEGRATION_OBJECTS_OF_CHOSEN_AGENT:
                Assert.notNull(applyScenarioMappingRequest.getAgentId(), "Agent id must be not null!");

                IntegrationObjectSearchCriteria agentIntegrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                agentIntegrationObjectSearchCriteria.setInitObjectData(true);
                agentIntegrationObjectSearchCriteria.setAgentId(applyScenarioMappingRequest.getAgentId());
                List<IntegrationObject> agentIntegrationObjects = integrationObjectSearchService.searchByCriteria(agentIntegrationObjectSearchCriteria, batchMode);
                // An agent with no integration objects is an error, not an empty result.
                Assert.notEmpty(agentIntegrationObjects, "Agent integration objects of agent " + applyScenarioMappingRequest.getAgentId() + " were not found!");
                agentIdToIntegrationObjectsMap.put(applyScenarioMappingRequest.getAgentId(), agentIntegrationObjects);

                break;
            case CHOSEN_INTEGRATION_OBJECTS:
                Assert.notEmpty(applyScenarioMappingRequest.getAgentObjectIds(), "Agent object ids must be not empty!");

                agentIntegrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                agentIntegrationObjectSearchCriteria.setInitObjectData(true);
                agentIntegrationObjectSearchCriteria.setIntegrationObjectIds(applyScenarioMappingRequest.getAgentObjectIds());
                agentIntegrationObjects = integrationObjectSearchService.searchByCriteria(agentIntegrationObjectSearchCriteria, batchMode);
                Assert.notEmpty(agentIntegrationObjects, "Agent integration objects were not found!");
                // Groups the chosen objects by agent id, so objects from several agents are each
                // matched against the test systems. Ids that match nothing are dropped, as long as
                // at least one object is found.
                agentIdToIntegrationObjectsMap.putAll(Utils.buildMultiValueMapFromList(agentIntegrationObjects, IntegrationObject::getAgentId, IntegrationObject::getSelf));

                break;
        }

        agentIdToIntegrationObjectsMap.forEach(
                (agentId, agentIntegrationObjects) -> {
                    // The source agent is looked up in the unfiltered map built before filtering.
                    Agent agentSystem = licensedTestSystemsMap.get(agentId);
                    for (Agent licensedTestSystem : licensedTestSystems) {
                        // Confidential source data is mapped only to secured test systems. Virtual
                        // test systems are never targets.
                        if ((agentSystem.isHasConfidentialData() && !licensedTestSystem.isSecuredTestSystem()) ||
                                licensedTestSystem.isVirtual()) {
                            continue;
                        }

                        // When the source's own agent is among the candidates, its objects map to
                        // themselves.
                        if (licensedTestSystem.getId().equals(agentId)) {
                            agentIntegrationObjects.forEach(
                                    agentIntegrationObject -> {
                                        // Creates the result list the first time an object is
                                        // seen. The same list then collects one value per eligible
                                        // test system.
                                        if (!applyScenarioMappingResponse.getIntegrationObjectsMappingResult().containsKey(agentIntegrationObject.getId())) {
                                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().put(agentIntegrationObject.getId(), new ArrayList<>());
                                        }
                                        // Receiver determinations get no self-mapping value,
                                        // although their list still exists. A deleted object stays
                                        // the source but gets a null target.
                                        if (!agentIntegrationObject.getObjectType().equals(IntegrationObjectType.RECEIVER_DETERMINATION)) {
                                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().get(agentIntegrationObject.getId()).add(
                                                    new ApplyScenarioMappingResponse.IntegrationObjectsMappingResultValue(
                                                            agentIntegrationObject.getAgentSystemId(),
                                                            agentIntegrationObject.getAgentSystemId(),
                                                            agentIntegrationObject,
                                                            agentIntegrationObject.isDeleted() ? null : agentIntegrationObject
                                                    )
                                            );
                                        }
                                    }
                            );
                        } else {
                            agentIntegrationObjects.forEach(
                                    agentIntegrationObject -> {
                                        if (!applyScenarioMappingResponse.getIntegrationObjectsMappingResult().containsKey(agentIntegrationObject.getId())) {
                                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult().put(agentIntegrationObject.getId(), new ArrayList<>());
                                        }
                                        // Objects with PRO data use a header lookup through the
                                        // scenario mapping. All others are matched by their stored
                                        // CPI hash.
                                        List<IntegrationObject> testObjectSearchResult;
                                        if (agentIntegrationObject.getProObjectDataId() != null) {
                                            testObjectSearchResult = getTestObjectsForPro(organizationId, licensedTestSystem, agentIntegrationObject, scenarioMapping, batchMode);
                                        } else {
                                            testObjectSearchResult = getTestObjectsForCpi(organizationId, licensedTestSystem, agentIntegrationObject, batchMode);
                                        }

                                        // When several test objects match, only the first one is
                                        // used.
                                        if (CollectionUtils.isNotEmpty(testObjectSearchResult)) {
                                            log.debug(
                                                    "Scenario mapping was applied during test case creation between objects: {}({}) -> {}({})",
                                                    agentIntegrationObject.getObjectData().getTitle(),
                                                    agentIntegrationObject.getAgentSystemId(),
                                                    testObjectSearchResult.get(0).getObjectData().getTitle(),
                                                    licensedTestSystem.getSystemId()
                                            );
                                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult()
                                                    .get(agentIntegrationObject.getId())
                                                    .add(
                                                            new ApplyScenarioMappingResponse.IntegrationObjectsMappingResultValue(
                                                                    agentIntegrationObject.getAgentSystemId(),
                                                                    testObjectSearchResult.get(0).getAgentSystemId(),
                                                                    agentIntegrationObject,
                                                                    testObjectSearchResult.get(0)
                                                            )
                                                    );
                                        } else {
                                            // A missing match still adds a value, with the test
                                            // system's system id and a null target, so every
                                            // eligible test system appears. For example, an object
                                            // on agent A with candidates A, B and C, where only B
                                            // matches, yields: A to itself, A to the B match, and
                                            // A to C with null.
                                            applyScenarioMappingResponse.getIntegrationObjectsMappingResult()
                                                    .get(agentIntegrationObject.getId())
                                                    .add(
                                                            new ApplyScenarioMappingResponse.IntegrationObjectsMappingResultValue(
                                                                    agentIntegrationObject.getAgentSystemId(),
                                                                    licensedTestSystem.getSystemId(),
                                                                    agentIntegrationObject,
                                                                    null
                                                            )
                                                    );
                                        }
                                    }
                            );
                        }
                    }
                }
        );

        return applyScenarioMappingResponse;
    }

    /**
     * Reports whether the wildcard ICO referenced by a SENDER_AGREEMENT has a logging
     * configuration in its model. Every other object type answers false.
     */
    @Override
    public boolean isLoggingConfigurationPresentedInRelatedWildcardSenderIco(IntegrationObject integrationObject, String organizationId) {
        log.debug(
                "#isLoggingConfigurationPresentedInRelatedWildcardSenderIco: integrationObject={}, organizationId={}",
                integrationObject,
                organizationId
        );
        if (!IntegrationObjectType.SENDER_AGREEMENT.equals(integrationObject.getObjectType())) {
            return false;
        }
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        // The related ICO is referenced by id in the sender agreement's deserialized PRO
        // additional data.
        String relatedWildcardIcoId = proIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco();
        // A missing reference is logged as a warning and answered with false rather than failing.
        if (relatedWildcardIcoId == null) {
            log.warn("Unexpected state: relatedWildcardIcoId is null for SENDER_AGREEMENT: {}", integrationObject);
            return false;
        }
        // Looked up within the same organization. Its PRO data supplies the answer.
        IntegrationObject relatedIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(relatedWildcardIcoId, organizationId);
        return relatedIntegrationObject.getProIntegrationObjectData().isLoggingConfigurationPresentedInModel();
    }

    /**
     * Returns the object's recording requests that are not bound to a test run and are STARTED or
     * FINISHED, each enriched with its testing template and message counts.
     */
    @Override
    public List<RecordingRequest> getRecordingRequestsByIntegrationObjectId(String integrationObjectId, String organizationId) {
        log.debug(
                "#getRecordingRequestsByIntegrationObjectId(String integrationObjectId, String organizationId): {}, {}",
                integrationObjectId,
                organizationId
        );
        boolean batchMode = false;
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setIntegrationObjectId(integrationObjectId);
        recordingRequestSearchCriteria.setTestRunIdNull(true);
        recordingRequestSearchCriteria.setRecordingStatuses(Arrays.asList(RecordingStatus.STARTED, RecordingStatus.FINISHED));
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);
        // Enrichment runs only when something was found. CollectionUtils.isNotEmpty is also false
        // for null, in which case the search result is returned as is.
        if (CollectionUtils.isNotEmpty(recordingRequests)) {
            // One template search covers all requests at once, using their template ids.
            List<String> testingTemplateIds = Utils.getValuesList(recordingRequests, RecordingRequest::getTestingTemplateId);
            TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
            testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);
            List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode);

            RecordingRequest.fillTestingTemplates(recordingRequests, testingTemplates);

            // Each count query runs once over all request ids rather than once per request.
            List<String> recordingRequestIds = Utils.getValuesList(recordingRequests, RecordingRequest::getId);
            RecordingRequest.fillInboundCount(
                    recordingRequests,
                    messageDao.selectInboundCountByRecordingRequestIds(recordingRequestIds, batchMode)
            );
            RecordingRequest.fillOutboundCount(
                    recordingRequests,
                    messageDao.selectOutboundCountByRecordingRequestIds(recordingRequestIds, batchMode)
            );
            // The count of remotely stored messages drives each request's all-payloads-loaded
            // flag.
            RecordingRequest.fillAllPayloadsLoaded(
                    recordingRequests,
                    messageDao.selectStoredRemotelyCountByRecordingRequestIds(recordingRequestIds, batchMode)
            );
        }
        return recordingRequests;
    }

    /**
     * Replaces a PRO object's additional data with the given data after checking mapping functions
     * and override rules, reruns the analyzer, and stores the serialized result. batchMode is
     * forwarded only to the final DAO update.
     */
    @Transactional
    @Override
    public void updateProIntegrationObjectData(String integrationObjectId, ProIntegrationObjectData.AdditionalData proIntegrationObjectDataAdditionalData, String organizationId, boolean batchMode) {
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId, true, false);
        // Equivalent to a null check on the loaded object.
        if (!Optional.ofNullable(integrationObject).isPresent()) {
            throw new ApplicationException(String.format("Cannot find pro integration object with id %s", integrationObjectId));
        }
        ProIntegrationObjectData existingProIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        // The new message mapping objects are validated against the existing ones. A false result
        // means a deprecated function is used, and the method aborts before anything changes.
        if (!MessageMappingFunctions.validateMessageMappingObjects(existingProIntegrationObjectData.getDeserializedAdditionalData().getMessageMappingObjects(),
                proIntegrationObjectDataAdditionalData.getMessageMappingObjects())) {
            throw new ApplicationException("Error occurred while updating pro integration object data. Couldn't create message mapping with deprecated function!");
        }

        // The scenario type may change only with its override flag. For example, a stored EO with
        // a requested BE and override off throws, while an unchanged type passes even with
        // override off.
        if (!proIntegrationObjectDataAdditionalData.isOverrideScenarioType() && !Objects.equals(existingProIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType(),
                proIntegrationObjectDataAdditionalData.getScenarioProcessingType())) {
            throw new ApplicationException("Scenario Type can be changed only if 'Override Scenario Type' checkbox is enabled");
        }

        // The messages retrieving way follows the same override rule as the scenario type.
        if (!proIntegrationObjectDataAdditionalData.isOverrideProMessagesRetrievingWay() && !Objects.equals(existingProIntegrationObjectData.getDeserializedAdditionalData().getProMessagesRetrievingWay(),
                proIntegrationObjectDataAdditionalData.getProMessagesRetrievingWay())) {
            throw new ApplicationException("Messages Retrieving Way can be changed only if 'Override Pro Messages Retrieving Way' checkbox is enabled");
        }

        // Without override, the retrieving way is taken from the stored default rather than from
        // the request, even though the check above already required the request to match the
        // current value.
        if (!proIntegrationObjectDataAdditionalData.isOverrideProMessagesRetrievingWay()) {
            proIntegrationObjectDataAdditionalData.setProMessagesRetrievingWay(existingProIntegrationObjectData.getDeserializedAdditionalData().getDefaultProMessagesRetrievingWay());
        }

        // Keeps the short-name field in step with the scenario type now held in the additional
        // data.
        existingProIntegrationObjectData.setProcessingTypeShortName(proIntegrationObjectDataAdditionalData.getScenarioProcessingType().getShortName());

        // Order matters here: the new data is attached, then analyzed, then serialized, so
        // whatever the analyzer changes is included in the stored string.
        existingProIntegrationObjectData.setDeserializedAdditionalData(proIntegrationObjectDataAdditionalData);
        integrationObjectAnalyzer.analyze(integrationObject);
        existingProIntegrationObjectData.serializeAdditionalData();
        proIntegrationObjectDataDao.update(existingProIntegrationObjectData, batchMode);
    }

    @Override
    @Transactional
    public void analyzeAllProAgentScenarios(Agent agent) {
        log.debug("#analyzeAllProAgentScenarios(Agent agent): {}", agent);
        boolean batchMode = false;
        if (!Platform.PRO.equals(agent.getPlatform())) {
            log.warn("IntegrationObjectAnalyzer works only for PI agents. Agent: {}", agent);
            return;
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setDeleted(false);

        // Loads only objects that carry PRO object data, filtered to this agent and to non-deleted
        // rows.
        List<IntegrationObject> integrationObjects = integrationObjectDao.selectProObjectsByCriteria(integrationObjectSearchCriteria, batchMode);
        // Attaches the given agent to each loaded object before analysis.
        IntegrationObject.fillAgent(integrationObjects, Collections.singletonList(agent));

        for (IntegrationObject integrationObject : integrationObjects) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
            // Snapshot of the serialized form taken before analysis, for the comparison below.
            String oldAdditionalData = proIntegrationObjectData.getAdditionalData();

            integrationObjectAnalyzer.analyze(integrationObject);
            proIntegrationObjectData.serializeAdditionalData();
            String newAdditionalData = proIntegrationObjectData.getAdditionalData();

            // The serialized forms are compared as plain strings, so equal data with a different
            // property ordering is still treated as changed.
            if (!StringUtils.equals(oldAdditionalData, newAdditionalData)) {
                proIntegrationObjectDataDao.update(proIntegrationObjectData, false);
            }
        }
    }

    /**
     * Applies the request to a CPI object's additional data and stores the API proxy client secret
     * as an encrypted credential when one is supplied. It deletes the object's rest template
     * entries when the OAuth settings or the secret changed.
     */
    @Override
    @Transactional
    public void updateCpiIntegrationObjectData(String integrationObjectId, UpdateCpiIntegrationObjectAdditionalDataRequest request, String organizationId) {
        log.debug(
                "#updateCpiIntegrationObjectData: integrationObjectId = {}, request = {}, organizationId = {}",
                integrationObjectId,
                request,
                organizationId
        );
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId);
        if (integrationObject == null) {
            throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
        }
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();

        boolean credentialParametersChanged = false;

        CpiIntegrationObjectData.AdditionalData cpiObjectAdditionalData = cpiIntegrationObjectData.getDeserializedAdditionalData();
        // The three OAuth settings are compared before they are overwritten below, and any
        // difference marks credentials as changed. For example, switching OAuth from false to true
        // with the URL and client id unchanged still sets the flag.
        if (
                !Objects.equals(cpiObjectAdditionalData.isUseOAuthForTesting(), request.isUseOAuthForTesting()) ||
                        !Objects.equals(cpiObjectAdditionalData.getApiProxyTokenUrl(), request.getApiProxyTokenUrl()) ||
                        !Objects.equals(cpiObjectAdditionalData.getApiProxyClientId(), request.getApiProxyClientId())
        ) {
            credentialParametersChanged = true;
        }
        cpiObjectAdditionalData.setSenderIFlow(request.getSenderIFlow());
        cpiObjectAdditionalData.setChainedIFlows(request.getChainedIFlows());

        cpiObjectAdditionalData.setUseOAuthForTesting(request.isUseOAuthForTesting());
        cpiObjectAdditionalData.setApiProxyTokenUrl(request.getApiProxyTokenUrl());
        cpiObjectAdditionalData.setApiProxyClientId(request.getApiProxyClientId());

        cpiObjectAdditionalData.setInitInboundMessageOrderNumberFromSapApplicationId(
                request.isInitInboundMessageOrderNumberFromSapApplicationId()
        );

        // Runs after the other fields are copied and before the ignore flag itself is set, so the
        // validator sees the object data as updated so far. Enabling the flag fails here when it
        // is not allowed.
        validateIfItIsPossibleToIgnoreMplsFromNotStandardSenderAdaptersIfNeeds(request, cpiIntegrationObjectData);

        cpiObjectAdditionalData.setIgnoreMplsFromNotStandardSenderAdapters(request.isIgnoreMplsFromNotStandardSenderAdapters());

        String apiProxyClientSecret = request.getApiProxyClientSecret();
        // The secret is handled only when OAuth is enabled and the value is non-blank and not the
        // literal "SECURED". A request with that literal, a blank value or OAuth off leaves any
        // stored credential as it is.
        if (request.isUseOAuthForTesting() && StringUtils.isNotBlank(apiProxyClientSecret) && !"SECURED".equals(apiProxyClientSecret)) {
            GarravanCipher garravanCipher = GarravanCipher.create();

            Credential credential = null;
            // A stored credential id that no longer resolves is treated like having no credential,
            // and a new credential is created.
            if (cpiObjectAdditionalData.getApiProxyClientSecretCredentialId() != null) {
                credential = credentialDao.selectById(cpiObjectAdditionalData.getApiProxyClientSecretCredentialId());
            }
            if (credential == null) {
                credential = new Credential();
                credential.setType(CredentialType.API_PROXY_CLIENT_SECRET);
                // The credential holds only the encrypted form of the secret.
                credential.setValue(garravanCipher.encrypt(apiProxyClientSecret));

                credentialDao.insert(credential);

                // The new credential's id is recorded in the additional data, which is serialized
                // and stored below.
                cpiObjectAdditionalData.setApiProxyClientSecretCredentialId(credential.getId());

                credentialParametersChanged = true;
            } else {
                // The existing secret is decrypted and compared. Re-encryption and the update
                // happen only on a real change, so resending the same secret does not mark
                // credentials as changed.
                String existentValue = garravanCipher.decrypt(credential.getValue());
                if (!apiProxyClientSecret.equals(existentValue)) {
                    credential.setValue(garravanCipher.encrypt(apiProxyClientSecret));
                    credentialDao.update(credential);
                    credentialParametersChanged = true;
                }
            }
        }

        // Serialization must follow all the edits above, because the DAO update stores the
        // serialized form.
        cpiIntegrationObjectData.serializeAdditionalData();

        // Chains are checked after serialization and before the update, so an incomplete chain
        // stops the object data from being written.
        if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
            cpiIntegrationObjectData.throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain();
        }

        cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData);

        if (credentialParametersChanged) {
            // Runs only after the update succeeded. When neither the OAuth settings nor the secret
            // changed, the existing entries are kept.
            restTemplateService.deleteRestTemplateEntries(integrationObjectId);
        }
    }

    /**
     * Replaces a CPI object's message mapping objects after validating them against the current
     * ones, then serializes and stores the additional data.
     */
    @Override
    @Transactional
    public void updateCpiIntegrationObjectDataMessageMappingObjects(String integrationObjectId, List<MessageMappingObject> messageMappingObjects, String organizationId) {
        log.debug(
                "#updateCpiIntegrationObjectDataMessageMappingObjects: integrationObjectId = {}, messageMappingObjects = {}, organizationId = {}",
                integrationObjectId,
                messageMappingObjects,
                organizationId
        );
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId);
        if (integrationObject == null) {
            throw new ApplicationException("Integration object with id " + integrationObjectId + " wasn't found!");
        }
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
        // A false result means a deprecated function is used, and the method aborts before
        // anything changes.
        if (!MessageMappingFunctions.validateMessageMappingObjects(cpiIntegrationObjectData.getDeserializedAdditionalData().getMessageMappingObjects(), messageMappingObjects)) {
            throw new ApplicationException("Error occurred while updating cpi integration object data. Couldn't create message mapping with deprecated function!");
        }
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMessageMappingObjects(messageMappingObjects);
        cpiIntegrationObjectData.serializeAdditionalData();

        cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData);
    }

    /**
     * @param agentIntegrationObject - integration object loaded from agent, which must be mapped to some test object from different test system
     * @return test objects mapped to 'agentIntegrationObject' as returned by the search
     */
    public List<IntegrationObject> getTestObjectsForPro(String organizationId, Agent testSystem, IntegrationObject agentIntegrationObject, ScenarioMapping scenarioMapping, boolean batchMode) {
        // Searches among non-deleted objects of the test system's agent, loading their object
        // data.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(testSystem.getId());
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);

        // Translates the source header from the source's system id to the test system's id using
        // the scenario mapping, so the hash lookups below use the header the test system would
        // carry.
        MessageHeaderID messageHeaderID = ScenarioMappingHelper.mapMessageHeaderID(
                agentIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getHeader(),
                scenarioMapping,
                agentIntegrationObject.getAgentSystemId(),
                testSystem.getSystemId()
        );

        // A receiver determination is matched against ICOs on the test system rather than against
        // objects of its own type.
        if (agentIntegrationObject.getObjectType() == IntegrationObjectType.RECEIVER_DETERMINATION) {
            integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.ICO);
            // The first search uses the header hash with the wildcard virtual receiver removed.
            integrationObjectSearchCriteria.setIntegrationObjectHashes(
                    Collections.singletonList(ScenarioMappingHelper.removeWildcardVirtualReceiver(messageHeaderID).hash())
            );
            List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
            // Falls back to the full header hash only when the first search found nothing and the
            // header actually has a wildcard virtual receiver. Otherwise the empty result is
            // returned.
            if (integrationObjects.isEmpty() && ScenarioMappingHelper.hasWildcardVirtualReceiver(messageHeaderID)) {
                integrationObjectSearchCriteria.setIntegrationObjectHashes(Collections.singletonList(messageHeaderID.hash()));
                integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
            }
            return integrationObjects;
        } else {
            // Other types match on the same object type and the mapped header's hash.
            integrationObjectSearchCriteria.setObjectType(agentIntegrationObject.getObjectType());
            integrationObjectSearchCriteria.setIntegrationObjectHashes(Collections.singletonList(messageHeaderID.hash()));
            return integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        }
    }


    /**
     * Finds non-deleted test objects on the test system's agent with the same object type and the
     * same stored CPI hash as the source. No scenario mapping is applied, so the hash is used
     * unchanged.
     */
    public List<IntegrationObject> getTestObjectsForCpi(
            String organizationId,
            Agent testSystem,
            IntegrationObject agentIntegrationObject,
            boolean batchMode
    ) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(testSystem.getId());
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setObjectType(agentIntegrationObject.getObjectType());
        integrationObjectSearchCriteria.setIntegrationObjectHashes(
                Collections.singletonList(
                        agentIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class).getHash()
                )
        );
        return integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
    }

    /**
     * Checks the ignore-MPL option only when the request enables it. Disabling it never fails.
     */
    private void validateIfItIsPossibleToIgnoreMplsFromNotStandardSenderAdaptersIfNeeds(
            UpdateCpiIntegrationObjectAdditionalDataRequest request,
            CpiIntegrationObjectData cpiIntegrationObjectData
    ) {
        if (!request.isIgnoreMplsFromNotStandardSenderAdapters()) {
            return;
        }

        IgnoreMplsFromNotStandardSenderAdaptersValidator
                .validateIfItIsPossibleToEnableIgnoreMplsFromNotStandardSenderAdaptersOption(cpiIntegrationObjectData);
    }

    /**
     * Throws ApplicationException on the first rule a test configuration breaks for this object.
     * Dynamic properties are the exception: their faults are collected and reported together.
     * Which rules apply depends on which object data the object has.
     */
    private void validateTestConfiguration(IntegrationObject.TestConfiguration testConfiguration, IntegrationObject integrationObject) {
        if (integrationObject.getProObjectDataId() != null) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            ProcessingType processingType = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType();

            // For PRO objects, the "stop message after testing" flag needs an exactly-once type,
            // EO or EOIO. For example, a BE object with the flag set fails here.
            if ((!ProcessingType.EXACTLY_ONCE.equals(processingType) && !ProcessingType.EXACTLY_ONCE_IN_ORDER.equals(processingType))
                    && testConfiguration.isStopMessageWhenProcessingIsFinished()) {
                throw new ApplicationException(
                        String.format(
                                "Flag 'Don't send message after testing' can be true only for EO/EOIO objects but this object is %s",
                                processingType.getShortName()
                        )
                );
            }
            // Mock data needs a best-effort type, so an EO object with mock data fails.
            if (!ProcessingType.BEST_EFFORT.equals(processingType) && testConfiguration.isTestWithMockData()) {
                throw new ApplicationException(
                        String.format(
                                "Flag 'Don't use original receiver communication (mock endpoints)' can be true only for BE objects but this object is %s",
                                processingType.getShortName()
                        )
                );
            }
        }

        // For objects with HCP data, running on the sender scenario and using mock data exclude
        // each other.
        if (integrationObject.getHcpObjectDataId() != null && testConfiguration.isRunOnSenderScenario() && testConfiguration.isTestWithMockData()) {
            throw new ApplicationException("It's not possible to use a Sender IFlow and test with mock data at the same time");
        }

        // Shared run-step selection check, also used for recording configurations.
        TestConfigurationUtils.validateRunStepsSelectionStrategy(
                testConfiguration.getRunStepsSelectionStrategy(),
                testConfiguration.getRunStepsFilter(),
                testConfiguration.isUseOnlyFinishingRunSteps()
        );

        if (testConfiguration.isHasAggregationSettings()) {
            // Aggregation settings are allowed only for objects with PRO data.
            if (integrationObject.getProObjectDataId() == null) {
                throw new ApplicationException("Aggregation settings option can be used only for PRO integration objects but this object is not from PRO");
            }

            IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings = testConfiguration.getAggregationSettings();
            // The sender and the receiver each need a component with a non-blank component id and
            // an interface with a non-blank name and namespace. Party ids are optional.
            if (aggregationSettings.getSenderComponent() == null) {
                throw new ApplicationException("Sender component is required");
            }
            if (StringUtils.isBlank(aggregationSettings.getSenderComponent().getComponentID())) {
                throw new ApplicationException("Sender component name is required");
            }
            if (aggregationSettings.getSenderInterface() == null) {
                throw new ApplicationException("Sender interface name and namespace are required");
            }
            if (StringUtils.isBlank(aggregationSettings.getSenderInterface().getName())) {
                throw new ApplicationException("Sender interface name is required");
            }
            if (StringUtils.isBlank(aggregationSettings.getSenderInterface().getNamespace())) {
                throw new ApplicationException("Sender interface namespace is required");
            }

            if (aggregationSettings.getReceiverComponent() == null) {
                throw new ApplicationException("Receiver component is required");
            }
            if (StringUtils.isBlank(aggregationSettings.getReceiverComponent().getComponentID())) {
                throw new ApplicationException("Receiver component name is required");
            }
            if (aggregationSettings.getReceiverInterface() == null) {
                throw new ApplicationException("Receiver interface name and namespace are required");
            }
            if (StringUtils.isBlank(aggregationSettings.getReceiverInterface().getName())) {
                throw new ApplicationException("Receiver interface name is required");
            }
            if (StringUtils.isBlank(aggregationSettings.getReceiverInterface().getNamespace())) {
                throw new ApplicationException("Receiver interface namespace is required");
            }

            // Both correlation id regexes are required.
            if (StringUtils.isBlank(aggregationSettings.getInboundMessageCorrelationIdRegex())) {
                throw new ApplicationException("Inbound message correlation id regex is required");
            }
            // An optional inbound template must hold exactly one "%s". For example,
            // "prefix-%s-suffix" passes, "prefix" fails this check, and "%s-%s" fails the count
            // check below.
            if (StringUtils.isNotBlank(aggregationSettings.getInboundMessageCorrelationIdTemplate()) && !aggregationSettings.getInboundMessageCorrelationIdTemplate().contains("%s")) {
                throw new ApplicationException(
                        "Inbound message correlation id template must have one placeholder `%s` where correlation id will be injected," +
                                " for example: `prefix-%s-suffix`"
                );
            }
            if (StringUtils.isNotBlank(aggregationSettings.getInboundMessageCorrelationIdTemplate())
                    && StringUtils.countMatches(aggregationSettings.getInboundMessageCorrelationIdTemplate(), "%s") != 1) {
                throw new ApplicationException("Inbound message correlation id template must have only one placeholder `%s` where correlation id will be injected");
            }
            if (StringUtils.isBlank(aggregationSettings.getOutboundMessageCorrelationIdRegex())) {
                throw new ApplicationException("Outbound message correlation id regex is required");
            }
        }

        // Collects one message per bad property, numbered from 1, then raises them all at once.
        // For example, blank names at positions 2 and 4 produce "Property 2 ..." and "Property 4
        // ...". The validator is built to raise IllegalArgumentException, which
        // updateTestConfiguration then wraps.
        if (!testConfiguration.getAdditionalMessagePropertiesToSendWithTestMessage().isEmpty()) {
            Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Additional dynamic properties are not valid:\n");
            for (int dynamicPropertyInd = 0; dynamicPropertyInd < testConfiguration.getAdditionalMessagePropertiesToSendWithTestMessage().size(); dynamicPropertyInd++) {
                DynamicProperty dynamicProperty = testConfiguration.getAdditionalMessagePropertiesToSendWithTestMessage().get(dynamicPropertyInd);
                validator.requireObjectMatchesCriteria(
                        dynamicProperty,
                        prop -> StringUtils.isNotBlank(dynamicProperty.getName()) && StringUtils.isNotBlank(dynamicProperty.getNamespace()),
                        String.format("Property %d has empty name or namespace", dynamicPropertyInd + 1)
                );
            }
            validator.throwIfAtLeastOneErrorRegistered();
        }
    }

    /**
     * Recording configurations go only through the shared run-step selection check.
     */
    private void validateRecordingConfiguration(IntegrationObject.RecordingConfiguration recordingConfiguration) {
        TestConfigurationUtils.validateRunStepsSelectionStrategy(
                recordingConfiguration.getRunStepsSelectionStrategy(),
                recordingConfiguration.getRunStepsFilter(),
                recordingConfiguration.isUseOnlyFinishingRunSteps()
        );
    }

}
