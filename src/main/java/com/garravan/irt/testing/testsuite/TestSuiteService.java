/*
 * Manages test suites, which are stored as TestingTemplate records: creating, updating and
 * deleting them, linking and unlinking test cases, clearing their runs, and running them. Both run
 * paths, the scheduled one for the system user and the request-driven one for the current user,
 * end in runTestTemplatesInner. That method loads suite-to-test-case links and narrows them to any
 * selected test cases. It then builds a mapping configuration per suite and prepares all test
 * cases once into one shared TestCaseRunningContext. Next it reconfigures that context for each
 * suite in turn, runs the suite through TestingTemplateRunner, and sends the resulting test run
 * ids to a Camel route. Create, update and delete write their audit entries in the same
 * transaction as the data change.
 */
package com.garravan.irt.testing.testsuite;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.ObjectLicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.ScenarioMappingSearchService;
import com.garravan.irt.dao.service.TestingTemplateSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.api.testcase.run.dto.RunOnCriteria;
import com.garravan.irt.testing.api.testsuite.TestSuiteServiceApi;
import com.garravan.irt.testing.api.testsuite.dto.CreateOrUpdateTestSuiteRequest;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesRequest;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesResult;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate.RunTestingTemplatesRequestV1;
import com.garravan.irt.testing.scenariopreparation.pi.ModuleWithPwdChangeException;
import com.garravan.irt.testing.testcase.MappingConfigurationService;
import com.garravan.irt.testing.testcase.recording.RecordingRequestService;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;
import com.garravan.irt.testing.testcase.run.preparation.TestCaseRunningPreparationService;
import com.garravan.irt.testing.testsuite.run.TestingTemplateRunService;
import com.garravan.irt.testing.testsuite.run.TestingTemplateRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.common.model.enumeration.EventName.CHANGED;
import static com.garravan.irt.common.model.enumeration.EventName.CREATED;
import static com.garravan.irt.common.model.enumeration.EventName.DELETED;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Service for running and saving test suites.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestSuiteService implements TestSuiteServiceApi {

    private final PropertyDao propertyDao;
    private final TestCaseDao testCaseDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TestingTemplateDao testingTemplateDao;
    private final TestingTemplateRunner testingTemplateRunner;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final TestCaseRunningPreparationService testCaseRunningPreparationService;
    private final ScenarioMappingSearchService scenarioMappingSearchService;
    private final UserSearchService userSearchService;
    /**
     * Sends the test run ids produced by each suite run to a Camel direct endpoint, together with
     * organization and polling headers.
     */
    private final ProducerTemplate producerTemplate;
    private final TestingTemplateRunService testingTemplateRunService;
    private final RecordingRequestService recordingRequestService;
    private final AgentSearchService agentSearchService;
    private final MappingConfigurationService mappingConfigurationService;
    private final AuditService auditService;
    private final LandscapeSearchService landscapeSearchService;
    private final LicenseService licenseService;
    private final TestingTemplateSearchService testingTemplateSearchService;

    /**
     * Read from configuration and false when the property is absent; when true,
     * deleteTestingTemplates also writes an audit entry listing the messages found for the suites'
     * recording requests.
     */
    @Value("${irt.audit.enable-audit-for-testcase-messages-deletion:false}")
    private boolean enableAuditForTestCaseMessagesDeletion;

    /**
     * Runs every scheduled suite of the organization as user "SYSTEM". runTestTemplatesInner
     * treats that user name as a signal to return preparation failures in the result instead of
     * throwing. Nothing is returned here, so run failures surface only in logs and in the
     * persisted runs.
     */
    @Override
    public void runTestingTemplatesBySystemUser(String organizationId) {
        log.debug("#runTestingTemplates(): {}", organizationId);

        boolean batchMode = true;
        final boolean withSelectedFieldsOnly = true;

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setScheduled(true);
        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, withSelectedFieldsOnly);
        log.debug("{} scheduled test suites were found.", testingTemplates.size());
        // With no scheduled suites the method returns before any link or license lookup.
        if (testingTemplates.isEmpty()) {
            return;
        }
        // This map holds the suites that will be run; a suite whose test cases fail the object
        // license check is removed from it in the loop below.
        Map<String, TestingTemplate> testingTemplatesMap = buildIdToObjectMap(testingTemplates, TestingTemplate::getId);

        List<String> testingTemplateIds = getValuesList(testingTemplates, TestingTemplate::getId);
        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks =
            testCaseDao.selectTestingTemplateToTestCaseLinksByTestingTemplateIds(testingTemplateIds, withSelectedFieldsOnly);

        // Groups links by suite id; for example links (S1,T1), (S1,T2), (S2,T3) give {S1:[T1,T2],
        // S2:[T3]}. A suite with no links has no entry, so it is never license-checked and stays
        // in the map; runTestTemplatesInner later lists it as not running.
        Map<String, List<String>> testingTemplateIdToTestCaseIds =
            buildMultiValueMapFromList(testingTemplateToTestCaseLinks,
                TestingTemplateToTestCaseLink::getTestingTemplateId,
                TestingTemplateToTestCaseLink::getTestCaseId);

        for (Map.Entry<String, List<String>> entry : testingTemplateIdToTestCaseIds.entrySet()) {
            String testingTemplateId = entry.getKey();
            List<String> testCaseIds = entry.getValue();
            TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
            testCaseSearchCriteria.setTestCaseIds(testCaseIds);

            List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, withSelectedFieldsOnly);
            // Only ObjectLicenseException is caught, and it drops just that suite before the loop
            // moves on; any other exception from the check ends the whole scheduled run.
            try {
                licenseService.validateTestingObjectLicense(testCases, organizationId, withSelectedFieldsOnly);
            } catch (ObjectLicenseException ex) {
                log.error(String.format("ObjectLicenseException occurred for Test Suite with id %s", testingTemplateId), ex);
                testingTemplatesMap.remove(testingTemplateId);
            }
        }

        // Scheduled runs always activate change lists and never update channels with passwords, so
        // no integration object ids with passwords are given.
        RunTestSuitesRequest runTestSuitesRequest = new RunTestSuitesRequest();
        runTestSuitesRequest.setActivateChangeList(true);
        runTestSuitesRequest.setUpdateChannelsWithPassword(false);
        runTestSuitesRequest.setIntegrationObjectIdsWithPassword(null);

        // A null selection map means every linked test case of each remaining suite runs;
        // automatic polling stays enabled.
        runTestTemplatesInner(new ArrayList<>(testingTemplatesMap.values()), "SYSTEM", organizationId,
            runTestSuitesRequest, false, null);
    }

    /**
     * Entry point for the versioned public API: the request is converted to the internal form and
     * handled by the overload below.
     */
    @Override
    public RunTestSuitesResult runTestingTemplates(RunTestingTemplatesRequestV1 runTestingTemplatesRequest, String organizationId, boolean disableAutomaticPolling) {
        return runTestingTemplates(runTestingTemplatesRequest.toRunTestingTemplatesRequest(), organizationId, disableAutomaticPolling);
    }

    /**
     * Runs the requested suites for the current user. If the result holds any error message,
     * whether from fatal preparation or from a single suite, it is thrown inside an
     * ApplicationException that carries the result, so the result is returned only when no error
     * message was collected.
     */
    @Override
    public RunTestSuitesResult runTestingTemplates(RunTestSuitesRequest runTestSuitesRequest, String organizationId, boolean disableAutomaticPolling) {
        log.debug("#runTestingTemplates(RunTestingTemplatesRequest runTestingTemplatesRequest, String organizationId, boolean disableAutomaticPolling): {}, {}, {}",
            runTestSuitesRequest, organizationId, disableAutomaticPolling);

        boolean batchMode = true;
        final boolean withSelectedFieldsOnly = true;

        // The license end date is checked first, so an expired license aborts before the request
        // is validated or any suite is loaded.
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, withSelectedFieldsOnly);

        Assert.notNull(runTestSuitesRequest, "Request must be not null!");
        Assert.notEmpty(runTestSuitesRequest.getTestingTemplateIds(), "Test suite ids must be not empty!");

        String currentUserName = userSearchService.retrieveCurrentUserName(true);
        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(runTestSuitesRequest.getTestingTemplateIds());
        // Ids that do not match a suite of this organization do not appear in the search result,
        // so only suites that are found run.
        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, withSelectedFieldsOnly);

        // Optional per-suite selection of test cases; a null or empty map runs all linked test
        // cases, and unknown selected ids raise IllegalArgumentException during filtering.
        Map<String, List<String>> testingTemplateIdToTestCaseIds = runTestSuitesRequest.getTestingTemplateIdToTestCaseIds();
        RunTestSuitesResult runTestSuitesResult = runTestTemplatesInner(testingTemplates, currentUserName, organizationId,
            runTestSuitesRequest, disableAutomaticPolling, testingTemplateIdToTestCaseIds);

        // Messages are joined with ",\n"; for example messages "A" and "B" give "Error occurred
        // while test suite running:\nA,\nB\n".
        if (CollectionUtils.isNotEmpty(runTestSuitesResult.getErrorMessages())) {
            throw new ApplicationException(String.format("Error occurred while test suite running:\n%s\n", StringUtils.join(runTestSuitesResult.getErrorMessages(), ",\n")), runTestSuitesResult);
        }

        return runTestSuitesResult;
    }

    /**
     * Copies title, scheduled flag, default-test-system flag and e-mail flag from the request onto
     * the stored suite, then records a CHANGED audit entry by the current user. Because the method
     * is transactional, a runtime exception from the audit save rolls back the update as well.
     */
    @Transactional
    @Override
    public void updateTestingTemplate(CreateOrUpdateTestSuiteRequest request, String organizationId) {
        log.debug("#updateTestingTemplate(CreateOrUpdateTestingTemplateRequest request, String organizationId): {}, {}", request, organizationId);
        testingTemplateDao.initBatchSession();

        Assert.isTrue(isNotBlank(request.getTestingTemplateId()), "Test suite id must be not blank!");

        // The lookup is scoped to the organization, so the id of another organization's suite ends
        // in the "not found" exception.
        TestingTemplate testingTemplate = testingTemplateDao.getByIdAndOrganizationId(request.getTestingTemplateId(), organizationId);
        if (testingTemplate == null) {
            throw new RuntimeException("Test suite with id " + request.getTestingTemplateId() + " not found!");
        }

        testingTemplate.setTitle(request.getTitle());
        testingTemplate.setScheduled(request.isScheduled());
        testingTemplate.setUseDefaultTestSystems(request.isUseDefaultTestSystems());
        testingTemplate.setEmailNotification(request.isEmailNotification());

        testingTemplateDao.update(testingTemplate);

        AuditEntry testingTemplateAuditEntry = AuditService.objectLifecycleAuditEntry(
            userSearchService.retrieveCurrentUserName(true), CHANGED, "Test suite was changed", organizationId);
        AuditService.addTestingTemplateLinkToAuditEntry(testingTemplateAuditEntry, testingTemplate);

        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testingTemplateAuditEntry));
    }

    /**
     * Creates a suite with a non-blank title that must be unique within the organization, records
     * a CREATED audit entry by the creator, and links those requested test cases that exist in the
     * organization.
     */
    @Transactional
    @Override
    public TestingTemplate createTestingTemplate(CreateOrUpdateTestSuiteRequest request, String organizationId, String creatorEmail) {
        log.debug("#createTestingTemplate: request={}, organizationId={}, creatorEmail: {}", request, organizationId, creatorEmail);

        boolean batchMode = true;
        final boolean withSelectedFieldsOnly = true;

        Assert.isTrue(isNotBlank(request.getTitle()), "Title must be not blank!");

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        // The duplicate check searches with the trimmed title, which is the same value stored on
        // the new suite below.
        testingTemplateSearchCriteria.setTitle(request.getTitle().trim());
        List<TestingTemplate> existedTemplateTitles = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, withSelectedFieldsOnly);

        if (CollectionUtils.isNotEmpty(existedTemplateTitles)) {
            throw new IllegalArgumentException(
                String.format("Couldn't create test suite. Test suite with title '%s' already exists.", request.getTitle()));
        }

        TestingTemplate testingTemplate = new TestingTemplate();
        testingTemplate.setOrganizationId(organizationId);
        testingTemplate.setTitle(request.getTitle().trim());
        testingTemplate.setCreationDate(new Date());
        testingTemplate.setCreatedBy(creatorEmail);
        testingTemplate.setUseDefaultTestSystems(request.isUseDefaultTestSystems());

        // When the organization property is absent, the scheduled flag keeps the TestingTemplate
        // default. The value is parsed with Boolean.parseBoolean, so only "true" in any letter
        // case gives true.
        Property scheduledTemplateProperty = propertyDao.getByOrganizationIdAndName(organizationId, "isScheduleTemplates");
        if (scheduledTemplateProperty != null) {
            testingTemplate.setScheduled(Boolean.parseBoolean(scheduledTemplateProperty.getValue()));
        }

        // The insert comes before the audit link and the test case links, because both read
        // testingTemplate.getId().
        testingTemplateDao.insert(testingTemplate);

        AuditEntry testingTemplateAuditEntry = AuditService.objectLifecycleAuditEntry(
            creatorEmail, CREATED, "Test suite was created", organizationId);
        AuditService.addTestingTemplateLinkToAuditEntry(testingTemplateAuditEntry, testingTemplate);

        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testingTemplateAuditEntry));


        // A null list creates no links. Requested ids are first passed through the test case
        // search, so ids with no matching test case in the organization are skipped without error.
        if (request.getTestCaseIds() != null) {
            TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
            testCaseSearchCriteria.setTestCaseIds(request.getTestCaseIds());
            List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, withSelectedFieldsOnly);
            List<String> testCaseIds = getValuesList(testCases, TestCase::getId);

            for (String testCaseId : testCaseIds) {
                testCaseDao.addLinkToTestingTemplate(testCaseId, testingTemplate.getId());
            }
        }

        return testingTemplate;
    }

    /**
     * Deletes all runs of the given suites and leaves the suites themselves and their test case
     * links in place; deleteTestingTemplates calls it as its first deletion step.
     */
    @Transactional
    @Override
    public void cleanTestingTemplates(List<String> testingTemplateIds, String organizationId) {
        log.debug("#cleanTestingTemplates(List<String> testingTemplateIds, String organizationId): {}, {}", testingTemplateIds, organizationId);

        final boolean withSelectedFieldsOnly = false;

        Assert.notEmpty(testingTemplateIds, "Test Suite Ids must be not empty!");

        // Runs are collected by suite ids within the organization, so ids of other organizations
        // match nothing.
        List<String> testingTemplateRunIds = testingTemplateRunDao
            .selectTestingTemplateRunIdsByTestingTemplateIdsAndOrganizationId(testingTemplateIds, organizationId, withSelectedFieldsOnly);
        testingTemplateRunService.delete(testingTemplateRunIds, organizationId, withSelectedFieldsOnly);

    }

    /**
     * Links only those given test cases that the search finds in the organization; the suite id
     * itself is not looked up here. A null list fails the assertion.
     */
    @Transactional
    @Override
    public void attachTestCases(String testingTemplateId, List<String> testCaseIds, String organizationId) {
        log.debug("#attachTestCases(String testingTemplateId, List<String> testCaseIds, String organizationId): {}, {}, {}",
            testingTemplateId, testCaseIds, organizationId);

        final boolean withSelectedFieldsOnly = true;

        Assert.notNull(testCaseIds, "Test Case Ids must not be null!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, withSelectedFieldsOnly);
        // The reassignment replaces the requested ids with the ids found, so unknown ids are
        // dropped before any link is written.
        testCaseIds = getValuesList(testCases, TestCase::getId);

        for (String testCaseId : testCaseIds) {
            testCaseDao.addLinkToTestingTemplate(testCaseId, testingTemplateId);
        }
    }

    /**
     * Mirror of attachTestCases: link removal is limited to test cases found in the organization,
     * and the suite id is not checked.
     */
    @Transactional
    @Override
    public void detachTestCases(String testingTemplateId, List<String> testCaseIds, String organizationId) {
        log.debug("#detachTestCases(String testingTemplateId, List<String> testCaseIds, String organizationId): {}, {}, {}",
            testingTemplateId, testCaseIds, organizationId);

        final boolean withSelectedFieldsOnly = true;

        Assert.notNull(testCaseIds, "Test Case Ids must not be null!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, withSelectedFieldsOnly);
        testCaseIds = getValuesList(testCases, TestCase::getId);

        for (String testCaseId : testCaseIds) {
            testCaseDao.deleteLinkToTestingTemplate(testCaseId, testingTemplateId);
        }

    }

    /**
     * Deletes suites in dependency order: their runs, then their test case links, then recording
     * is stopped for their recording requests. Next it builds the audit entry from the loaded
     * suites, deletes the suites, and saves the audit entries. All steps run in one transaction.
     */
    @Transactional
    @Override
    public void deleteTestingTemplates(List<String> testingTemplateIds, String organizationId) {
        log.debug("#deleteTestingTemplates(List<String> testingTemplateIds, String organizationId): {}, {}", testingTemplateIds, organizationId);

        final boolean batchMode = false;

        Assert.notEmpty(testingTemplateIds, "Test Suite Ids must be not empty!");

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);

        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode);
        // From here on only ids of suites found in the organization are used, so unknown ids are
        // ignored by every later step.
        testingTemplateIds = getValuesList(testingTemplates, TestingTemplate::getId);

        cleanTestingTemplates(testingTemplateIds, organizationId);
        testCaseDao.deleteTestingTemplateToTestCaseLinksByTestingTemplateIds(testingTemplateIds, batchMode);

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        // Recording requests tied to the suites are found before anything refers to them by id, so
        // their recording can be stopped and their messages listed.
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);

        List<String> recordingRequestIds = getValuesList(recordingRequests, RecordingRequest::getId);

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setRecordingRequestIds(recordingRequestIds);

        // Messages are loaded before any deletion so the optional message audit at the end can
        // still link each of them.
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        // Recording is stopped for every recording request found, before the suites are deleted.
        recordingRequestService.stopRecording(recordingRequestIds, organizationId);

        String currentUserName = userSearchService.retrieveCurrentUserName(batchMode);
        Map<String, TestingTemplate> testingTemplateMap = buildIdToObjectMap(testingTemplates, TestingTemplate::getId);
        // One audit entry covers all deleted suites; its text is plural when more than one suite
        // was found.
        AuditEntry testingTemplateAuditEntry = AuditService.objectLifecycleAuditEntry(
            currentUserName, DELETED, testingTemplates.size() > 1 ? "Test suites were deleted" : "Test suite was deleted", organizationId);

        // Each suite is linked to the entry from the loaded objects, which must happen before
        // deleteByIds removes them.
        for (String testingTemplateId : testingTemplateIds) {
            TestingTemplate testingTemplate = testingTemplateMap.get(testingTemplateId);
            if (testingTemplate == null) {
                throw new ApplicationException(String.format("Test suite with id %s not found", testingTemplateId));
            }
            AuditService.addTestingTemplateLinkToAuditEntry(testingTemplateAuditEntry, testingTemplate);
        }

        testingTemplateDao.deleteByIds(testingTemplateIds, batchMode);

        auditService.saveInTheSameTransaction(testingTemplateAuditEntry);

        // Skipped when the configuration flag is off or no messages were found; otherwise one
        // DELETED entry links all messages.
        if (enableAuditForTestCaseMessagesDeletion && !isEmpty(messages)) {
            AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(currentUserName, DELETED,
                messages.size() > 1 ? "Messages were deleted" : "Message was deleted", organizationId);
            for (Message message : messages) {
                AuditService.addMessageLinkToAuditEntry(messageAuditEntry, message);
            }
            auditService.saveInTheSameTransaction(messageAuditEntry);
        }
    }

    /**
     * Builds a suite's mapping configuration against every place it could run. It makes one
     * criterion per licensed system, one per virtual landscape item (system, landscape, target
     * item), and one per binary landscape found for those systems. For example, licensed systems A
     * and B plus a virtual item X on A in landscape L1 give criteria A, B and (A, L1, X).
     */
    public MappingConfiguration buildMappingConfigurationByTestingTemplateId(String testingTemplateId, String organizationId) {
        log.debug("#buildMappingConfigurationByTestingTemplateId(String testingTemplateId, String organizationId): {}, {}", testingTemplateId, organizationId);
        final boolean batchMode = false;

        TestingTemplate testingTemplate = testingTemplateDao.getByIdAndOrganizationId(testingTemplateId, organizationId);
        if (testingTemplate == null) {
            throw new ApplicationException(String.format("Cannot find test suite by id %s", testingTemplateId));
        }

        // These licensed system ids also narrow both landscape lookups below to landscapes linked
        // to these systems.
        List<String> licensedSystemIds = agentSearchService.getPersistedLicensedSystemIds(organizationId, true, true);
        List<RunOnCriteria> runOnCriteriaList = licensedSystemIds
            .stream()
            .map(licensedSystemId -> RunOnCriteria.builder().testSystemId(licensedSystemId).build())
            .collect(toList());
        runOnCriteriaList.addAll(
            landscapeSearchService.getVirtualLandscapeItems(organizationId, licensedSystemIds)
                .stream()
                .map(landscapeItem ->
                    RunOnCriteria
                        .builder()
                        .testSystemId(landscapeItem.getAgentSystemId())
                        .landscapeId(landscapeItem.getLandscapeId())
                        .targetLandscapeItemId(landscapeItem.getId())
                        .build()
                ).collect(toList())
        );
        // For binary landscapes the test system is the agent system of the landscape's item at
        // index 1. Each returned landscape must therefore hold at least two items, or get(1)
        // throws IndexOutOfBoundsException.
        runOnCriteriaList.addAll(
            landscapeSearchService.
                getBinaryLandscapesWhichContainTargetItemLinkedWithAgentWithCurrentSystemIds(organizationId, licensedSystemIds, batchMode)
                .stream()
                .map(landscape ->
                    RunOnCriteria
                        .builder()
                        .testSystemId(landscape.getLandscapeItems().get(1).getAgentSystemId())
                        .landscapeId(landscape.getId())
                        .build()
                ).collect(toList())
        );
        return buildMappingConfiguration(testingTemplate.getId(), organizationId, runOnCriteriaList, true);
    }

    /**
     * Core run routine for a list of suites. It filters links by selection, builds per-suite
     * mapping configurations, and prepares all test cases once. Then it runs each suite whose test
     * cases were all prepared and that has at least one runnable test object. Failures of a single
     * suite are recorded in the result and the loop continues.
     */
    private RunTestSuitesResult runTestTemplatesInner(List<TestingTemplate> testingTemplates, String userId,
                                                      String organizationId, RunTestSuitesRequest runTestSuitesRequest,
                                                      boolean disableAutomaticPolling, Map<String, List<String>> testingTemplateIdToSelectedTestCaseIds) {
        final boolean batchMode = true;

        RunTestSuitesResult runTestSuitesResult = new RunTestSuitesResult();
        TestCaseRunningContext testCaseRunningContext = null;
        List<String> testingTemplateIds = getValuesList(testingTemplates, TestingTemplate::getId);
        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks =
            testCaseDao.selectTestingTemplateToTestCaseLinksByTestingTemplateIds(testingTemplateIds, batchMode);
        // This call is outside the try block, so an IllegalArgumentException for invalid selected
        // test case ids reaches the caller directly, even for the SYSTEM user.
        List<TestingTemplateToTestCaseLink> filteredTestingTemplateToTestCaseLinks =
            filterTestingTemplateToTestCaseLinksAccordingToSelectedTestCases(testingTemplateToTestCaseLinks, testingTemplateIdToSelectedTestCaseIds);

        boolean doNotThrowException;

        // Only the user name "SYSTEM" makes preparation failures come back in the result instead
        // of being thrown; the same flag is passed to the preparation service.
        if ("SYSTEM".equals(userId)) {
            doNotThrowException = true;
        } else {
            doNotThrowException = false;
        }

        try {
            // Suite id to linked test case ids, built from the filtered links; this map tells the
            // preparation service which test cases to prepare for which suite.
            Map<String, List<String>> testingTemplateIdToTestCaseIds =
                buildMultiValueMapFromList(filteredTestingTemplateToTestCaseLinks,
                    TestingTemplateToTestCaseLink::getTestingTemplateId,
                    TestingTemplateToTestCaseLink::getTestCaseId);
            Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap = new HashMap<>();
            for (TestingTemplate testingTemplate : testingTemplates) {
                List<RunOnCriteria> runOnCriteriaList = null;
                // Run-on criteria come from the request entry for this suite when present.
                // Otherwise, if the suite uses default test systems, they come from licensed
                // agents not flagged to be excluded as default systems. In any other case the list
                // stays null.
                if (MapUtils.isNotEmpty(runTestSuitesRequest.getTestingTemplateIdToRunOnCriteriaList())
                    && runTestSuitesRequest.getTestingTemplateIdToRunOnCriteriaList().get(testingTemplate.getId()) != null) {
                    runOnCriteriaList = runTestSuitesRequest.getTestingTemplateIdToRunOnCriteriaList().get(testingTemplate.getId());
                } else if (testingTemplate.isUseDefaultTestSystems()) {
                    List<Agent> agents = agentSearchService.getLicensedSystems(organizationId, batchMode, true);
                    runOnCriteriaList = agents
                        .stream()
                        .filter(agent -> !agent.getDeserializedAdditionalData().isDontResolveAsDefaultTestSystem())
                        .map(agent -> RunOnCriteria.builder().testSystemId(agent.getSystemId()).build())
                        .collect(toList());
                }

                // A null or empty criteria list sets no mapping configuration on the suite.
                if (CollectionUtils.isNotEmpty(runOnCriteriaList)) {
                    MappingConfiguration testingTemplateMappingConfiguration = buildMappingConfiguration(testingTemplate.getId(), organizationId, runOnCriteriaList, true);
                    testingTemplate.setTestingTemplateMappingConfiguration(testingTemplateMappingConfiguration);
                }
            }

            // Keys pair suite id with test case id, so one test case linked to two suites can
            // receive each suite's own configuration; links of suites without a configuration get
            // no entry.
            Map<String, TestingTemplate> testingTemplateIdToTestingTemplateMap = buildIdToObjectMap(testingTemplates, TestingTemplate::getId);
            for (TestingTemplateToTestCaseLink testingTemplateToTestCaseLink : filteredTestingTemplateToTestCaseLinks) {
                TestingTemplate testingTemplate = testingTemplateIdToTestingTemplateMap.get(testingTemplateToTestCaseLink.getTestingTemplateId());
                if (testingTemplate != null && testingTemplate.getTestingTemplateMappingConfiguration() != null) {
                    testingTemplateIdAndTestCaseIdToMappingConfigurationMap.put(
                        new PairOfStrings(testingTemplateToTestCaseLink.getTestingTemplateId(), testingTemplateToTestCaseLink.getTestCaseId()),
                        testingTemplate.getTestingTemplateMappingConfiguration());
                }
            }

            // All suites' test cases are prepared in a single call, and the returned context is
            // shared by every suite run below.
            testCaseRunningContext = testCaseRunningPreparationService
                .prepareTestCasesForRunning(testingTemplateIdToTestCaseIds, runTestSuitesRequest.isActivateChangeList(),
                    runTestSuitesRequest.isUpdateChannelsWithPassword(), runTestSuitesRequest.getIntegrationObjectIdsWithPassword(),
                    doNotThrowException, organizationId, runTestSuitesRequest.getTestRunType(),
                    testingTemplateIdAndTestCaseIdToMappingConfigurationMap);
        } catch (Exception ex) {
            // A preparation failure marks the whole call fatal and lists every suite as not
            // running. An ApplicationException keeps its own message, while other exceptions are
            // described by ExceptionUtils.getMessage, which includes the class name.
            String errorMsg = String.format("Error occurred during test case preparation:\n%s",
                ex instanceof ApplicationException ? ex.getMessage() : ExceptionUtils.getMessage(ex));
            runTestSuitesResult.setFatalErrorExists(true);
            runTestSuitesResult.getErrorMessages().add(errorMsg);
            runTestSuitesResult.setNotRunningTemplateIds(testingTemplateIds);
            log.error(errorMsg, ex);
            if (doNotThrowException) {
                return runTestSuitesResult;
            } else {
                // For non-system users, ModuleWithPwdChangeException and LicenseException are
                // rethrown with their own type, and every other exception is wrapped in an
                // ApplicationException with the built message.
                if (ex instanceof ModuleWithPwdChangeException || ex instanceof LicenseException) {
                    throw ex;
                } else {
                    throw new ApplicationException(errorMsg, ex);
                }
            }
        }

        // Warnings and errors reported by preparation are copied into the result; a fatal
        // preparation error returns here, before any suite runs.
        runTestSuitesResult.getTestCasePreparationWarnings().addAll(testCaseRunningContext.getWarningMessages());
        runTestSuitesResult.getErrorMessages().addAll(testCaseRunningContext.getErrorMessages());
        runTestSuitesResult.setFatalErrorExists(testCaseRunningContext.isFatalErrorExists());

        if (runTestSuitesResult.isFatalErrorExists()) {
            return runTestSuitesResult;
        }

        // Non-fatal preparation errors are dropped here, and each suite affected by unprepared
        // test cases gets its own message in the loop below.
        runTestSuitesResult.getErrorMessages().clear();
        // A test case counts as prepared when it is a key of the context's test case map.
        List<String> preparedTestCaseIds = new ArrayList<>(testCaseRunningContext.getTestCaseMap().keySet());

        Map<String, List<String>> testingTemplateIdToTestCaseIdsMap =
            buildMultiValueMapFromList(filteredTestingTemplateToTestCaseLinks,
                TestingTemplateToTestCaseLink::getTestingTemplateId,
                TestingTemplateToTestCaseLink::getTestCaseId);

        // The scenario mapping is loaded once and shared by all suite runs.
        ScenarioMapping scenarioMapping = scenarioMappingSearchService.getScenarioMapping(organizationId, batchMode);

        // Captured before the loop because each iteration overwrites the context's test-object map
        // with that suite's filtered map.
        Map<String, List<String>> testCaseIdToTestIntegrationObjectIdsMapForAllTestingTemplates = testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap();
        for (TestingTemplate testingTemplate : testingTemplates) {
            // Each suite has its own try block, so an exception while running one suite is logged
            // and added to the errors, and the next suite still runs.
            try {
                log.debug("Processing test suite {}", testingTemplate.getTitle());

                // A suite with no remaining links, for example one left out of the selection map,
                // is listed as not running and gets no error message.
                if (!testingTemplateIdToTestCaseIdsMap.containsKey(testingTemplate.getId())) {
                    log.debug("Test suite {} doesn't have linked test cases. Skipping it.", testingTemplate.getTitle());
                    runTestSuitesResult.getNotRunningTemplateIds().add(testingTemplate.getId());
                    continue;
                }

                // All of a suite's test cases must be prepared. For example, suite test cases
                // [T1,T2] with prepared [T1] give [T2] as not prepared. The suite is skipped and
                // recorded in the not-prepared map, not in the not-running list.
                if (!CollectionUtils.containsAll(preparedTestCaseIds, testingTemplateIdToTestCaseIdsMap.get(testingTemplate.getId()))) {
                    List<String> testCasesWhichWereNotPrepared = ListUtils.subtract(testingTemplateIdToTestCaseIdsMap.get(testingTemplate.getId()), preparedTestCaseIds);
                    String errorMsg = String.format("Test suite %s will not be run because some error occurred while its test cases preparation. " +
                            "These test cases were not prepared: %s.",
                        testingTemplate.getTitle(),
                        StringUtils.join(testCasesWhichWereNotPrepared, ", "));
                    log.warn(errorMsg);
                    runTestSuitesResult.getErrorMessages().add(errorMsg);
                    runTestSuitesResult.getTestingTemplateIdToNotPreparedTestCaseIdsMap().put(testingTemplate.getId(), testCasesWhichWereNotPrepared);
                    continue;
                }

                // The shared context is reconfigured for this suite before the run, so suites must
                // be processed one at a time in this loop.
                testCaseRunningContext.setTestCaseIdsWhichShouldBeRun(testingTemplateIdToTestCaseIdsMap.get(testingTemplate.getId()));
                testCaseRunningContext.setLinkedTestingTemplate(testingTemplate);

                Map<String, List<String>> testCaseIdToTestIntegrationObjectIdsMapForThisTestingTemplateFiltered = new HashMap<>();
                // Each test case keeps only the test objects resolved for it both for this suite
                // and overall. For example, suite T1:[O1,O2] with overall T1:[O2,O3] gives
                // T1:[O2], and a test case missing from the overall map gets an empty list.
                Map<String, List<String>> testCaseIdToTestIntegrationObjectIdsMapForThisTestingTemplateNotFiltered =
                    testCaseRunningContext.getTestingTemplateIdToTestCaseIdToTestObjectIdsMap().get(testingTemplate.getId());
                for (Map.Entry<String, List<String>> notFilteredMapEntry : testCaseIdToTestIntegrationObjectIdsMapForThisTestingTemplateNotFiltered.entrySet()) {
                    List<String> filteredTestObjectIds = new ArrayList<>();
                    if (isNotEmpty(testCaseIdToTestIntegrationObjectIdsMapForAllTestingTemplates.get(notFilteredMapEntry.getKey()))) {
                        filteredTestObjectIds.addAll(ListUtils.intersection(testCaseIdToTestIntegrationObjectIdsMapForAllTestingTemplates.get(notFilteredMapEntry.getKey()),
                            notFilteredMapEntry.getValue()));
                    }
                    testCaseIdToTestIntegrationObjectIdsMapForThisTestingTemplateFiltered.put(notFilteredMapEntry.getKey(), filteredTestObjectIds);
                }

                // allMatch is true for an empty map too, so a suite without any per-test-case
                // entries is also skipped as not running.
                boolean noTestCaseHasRunnableTestObject = testCaseIdToTestIntegrationObjectIdsMapForThisTestingTemplateFiltered.values()
                    .stream()
                    .allMatch(CollectionUtils::isEmpty);
                if (noTestCaseHasRunnableTestObject) {
                    String errorMsg = String.format("Test suite %s will not be run because none of its test cases has a runnable test object (the test objects are deleted or can't be resolved).",
                        testingTemplate.getTitle());
                    log.warn(errorMsg);
                    runTestSuitesResult.getErrorMessages().add(errorMsg);
                    runTestSuitesResult.getNotRunningTemplateIds().add(testingTemplate.getId());
                    continue;
                }

                testCaseRunningContext.setTestCaseIdToTestIntegrationObjectIdsMap(testCaseIdToTestIntegrationObjectIdsMapForThisTestingTemplateFiltered);
                // The runner returns the new suite run id as the key and the ids of the test runs
                // it created as the value.
                Pair<String, List<String>> testingTemplateRunIdAndTestRunIds = testingTemplateRunner.runTestingTemplate(
                    testCaseRunningContext, userId, scenarioMapping, organizationId);
                runTestSuitesResult.getCreatedTestingTemplateRunIds().add(testingTemplateRunIdAndTestRunIds.getKey());
                runTestSuitesResult.getSuccessfullyRunningTemplateIds().add(testingTemplate.getId());

                // An empty test run list sends nothing. The batchMode header is always true, while
                // disableAutomaticPolling comes from the caller.
                if (CollectionUtils.isNotEmpty(testingTemplateRunIdAndTestRunIds.getValue())) {
                    Map<String, Object> headers = new HashMap<>();
                    headers.put("organizationId", organizationId);
                    headers.put("batchMode", true);
                    headers.put("disableAutomaticPolling", disableAutomaticPolling);

                    producerTemplate.sendBodyAndHeaders("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary",
                        testingTemplateRunIdAndTestRunIds.getValue(), headers);
                }
            } catch (Exception ex) {
                // If the Camel send fails after the runner returned, the run id and suite id stay
                // in the success lists and an error message is added as well.
                String errorMsg = String.format("Error occurred while running test cases for test suite %s: %s",
                    testingTemplate.getTitle(), ExceptionUtils.getMessage(ex));
                log.error(errorMsg, ex);
                runTestSuitesResult.getErrorMessages().add(errorMsg);
            }
        }

        // The result carries created run ids, successful and not-running suite ids, not-prepared
        // test cases per suite, preparation warnings and per-suite error messages.
        return runTestSuitesResult;
    }

    /**
     * Loads the agent integration objects of the suite's test cases and hands them with the run-on
     * criteria to MappingConfigurationService.
     */
    private MappingConfiguration buildMappingConfiguration(String testingTemplateId, String organizationId,
                                                           List<RunOnCriteria> runOnCriteriaList, boolean batchMode) {
        log.debug("#buildMappingConfiguration(String testingTemplateId, String organizationId, List<RunOnCriteria> runOnCriteriaList, boolean batchMode): {}, {}, {}, {}",
            testingTemplateId, organizationId, runOnCriteriaList, batchMode);
        List<IntegrationObject> agentIntegrationObjectsRelatedToTestingTemplate = getAgentIntegrationObjectsRelatedToTestingTemplate(testingTemplateId, organizationId, batchMode);

        return mappingConfigurationService.buildMappingConfiguration(agentIntegrationObjectsRelatedToTestingTemplate, organizationId, runOnCriteriaList, batchMode);
    }

    private List<IntegrationObject> getAgentIntegrationObjectsRelatedToTestingTemplate(String id, String organizationId, boolean batchMode) {
        // The suite's test cases give the agent object ids; the objects are then searched with
        // their object data initialised.
        List<TestCase> testCases = testingTemplateSearchService.getTestCasesByTestingTemplateId(id, organizationId);
        List<String> agentIntegrationObjectIds = getValuesList(testCases, TestCase::getAgentObjectId);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(agentIntegrationObjectIds);
        integrationObjectSearchCriteria.setInitObjectData(true);

        return integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
    }

    /**
     * Returns the links unchanged when there is no selection or there are no links. Otherwise only
     * suites named in the selection map keep links. For example, selecting only S1 drops all links
     * of S2, which is then reported as having no linked test cases.
     */
    private List<TestingTemplateToTestCaseLink> filterTestingTemplateToTestCaseLinksAccordingToSelectedTestCases(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks,
                                                                                                                  Map<String, List<String>> testingTemplateIdToSelectedTestCaseIds) {
        log.debug("#filterTestingTemplateToTestCaseLinksAccordingToSelectedTestCases: testingTemplateToTestCaseLinks={}, testingTemplateIdToSelectedTestCaseIds={}",
            testingTemplateToTestCaseLinks, testingTemplateIdToSelectedTestCaseIds);
        if (MapUtils.isEmpty(testingTemplateIdToSelectedTestCaseIds) || CollectionUtils.isEmpty(testingTemplateToTestCaseLinks)) {
            return testingTemplateToTestCaseLinks;
        }

        // Groups links into suite id, then test case id, then link; Collectors.toMap throws
        // IllegalStateException if one suite has two links with the same test case id.
        Map<String, Map<String, TestingTemplateToTestCaseLink>> testingTemplateToTestingTemplateToTestCaseLinks = testingTemplateToTestCaseLinks
            .stream()
            .collect(
                Collectors.groupingBy(
                    TestingTemplateToTestCaseLink::getTestingTemplateId,
                    Collectors.toMap(TestingTemplateToTestCaseLink::getTestCaseId, Function.identity())
                )
            );

        List<TestingTemplateToTestCaseLink> filteredTestingTemplateToTestCaseLinks = new ArrayList<>();

        for (Map.Entry<String, List<String>> entry : testingTemplateIdToSelectedTestCaseIds.entrySet()) {
            String testingTemplateId = entry.getKey();
            // Null ids are removed, so a selection holding only nulls counts as empty and keeps
            // all linked test cases of the suite.
            List<String> selectedTestCaseIds = entry.getValue().stream().filter(Objects::nonNull).collect(Collectors.toList());
            // a test suite without linked test cases has no entry in the grouped map
            Map<String, TestingTemplateToTestCaseLink> testCaseIdToLinks =
                testingTemplateToTestingTemplateToTestCaseLinks.getOrDefault(testingTemplateId, Collections.emptyMap());
            if (CollectionUtils.isNotEmpty(selectedTestCaseIds)) {
                // The set removes duplicate selections, so [T1,T1] adds one link; links are added
                // in HashSet order, not in selection order.
                Set<String> selectedTestCaseIdSet = new HashSet<>(selectedTestCaseIds);

                Set<String> invalidTestCaseIds = selectedTestCaseIds.stream()
                    .filter(testCaseId -> !testCaseIdToLinks.containsKey(testCaseId))
                    .collect(Collectors.toSet());

                // Any selected id not linked to the suite fails the whole call; nothing is
                // filtered partially.
                if (!invalidTestCaseIds.isEmpty()) {
                    throw new IllegalArgumentException(
                        "Validation failed for testing template ID: " + testingTemplateId +
                            ". Invalid test case IDs: " + invalidTestCaseIds
                    );
                }

                for (String testCaseId : selectedTestCaseIdSet) {
                    filteredTestingTemplateToTestCaseLinks.add(testCaseIdToLinks.get(testCaseId));
                }
            } else {
                // An empty selection list for a suite keeps every link of that suite; a suite with
                // no links adds nothing.
                filteredTestingTemplateToTestCaseLinks.addAll(testCaseIdToLinks.values());
            }
        }

        return filteredTestingTemplateToTestCaseLinks;
    }

}
