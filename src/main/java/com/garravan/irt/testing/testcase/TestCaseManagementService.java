package com.garravan.irt.testing.testcase;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.TestCaseUpdateRequestV1;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.testcase.dto.UpdateLandscapeLinkForTestCasesRequest;
import com.garravan.irt.testing.testcase.message.MessageService;
import com.garravan.irt.testing.testcase.message.OrderNumberHelper;
import com.garravan.irt.testing.testcase.message.dto.DeleteMessagesRequest;
import com.garravan.irt.testing.testcase.run.dto.TrimTestCasesRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes of existing test cases: their links to test objects, test suites and landscapes, their
 * data, their agent (recorded) integration object, merging and trimming, order numbers, and the
 * deletion of test cases or of their test runs.
 */
@Slf4j
@Service
public class TestCaseManagementService {

    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageRunDao messageRunDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestingTemplateDao testingTemplateDao;
    private final LandscapeDao landscapeDao;
    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final MessageService messageService;
    private final SharedConfigService sharedConfigService;
    private final LicenseService licenseService;
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    public TestCaseManagementService(TestCaseDao testCaseDao,
                                     MessageDao messageDao,
                                     TestRunDao testRunDao,
                                     TestRunResultDao testRunResultDao,
                                     MessageRunDao messageRunDao,
                                     BlobStoreEntryDao blobStoreEntryDao,
                                     TestingTemplateDao testingTemplateDao,
                                     LandscapeDao landscapeDao,
                                     AgentDao agentDao,
                                     IntegrationObjectSearchService integrationObjectSearchService,
                                     MessageService messageService,
                                     SharedConfigService sharedConfigService,
                                     LicenseService licenseService,
                                     @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers) {
        this.testCaseDao = testCaseDao;
        this.messageDao = messageDao;
        this.testRunDao = testRunDao;
        this.testRunResultDao = testRunResultDao;
        this.messageRunDao = messageRunDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.testingTemplateDao = testingTemplateDao;
        this.landscapeDao = landscapeDao;
        this.agentDao = agentDao;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.messageService = messageService;
        this.sharedConfigService = sharedConfigService;
        this.licenseService = licenseService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
    }

    @Transactional
    public void linkTestObjectsToTestCase(String testCaseId, String testObjectId, String organizationId) throws LicenseException {
        log.debug("#linkTestObjectsToTestCase: {}, {}, {}", testCaseId, testObjectId, organizationId);
        TestCase testCase = getTestCase(testCaseId, organizationId);
        IntegrationObject testObject = getIntegrationObject(testObjectId, organizationId);
        if (testObject.isDeleted()) {
            throw new ApplicationException(String.format("Test object %s is deleted and can't be linked", testObject.getEntityTitle()));
        }
        licenseService.validateTestingObjectLicense(Collections.singletonList(testCase), organizationId, false);
        List<TestObjectToTestCaseLink> links = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
            Collections.singletonList(testCaseId),
            organizationId
        );
        if (links.stream().anyMatch(link -> testObjectId.equals(link.getTestIntegrationObjectId()))) {
            throw new ApplicationException(String.format("Test object %s is already linked with the test case %s", testObject.getEntityTitle(), testCase.getTitle()));
        }
        testCaseDao.addLinkToTestObject(testCaseId, testObjectId);
        testCase.setTestObjectsCount(links.size() + 1);
        testCaseDao.update(testCase);
    }

    @Transactional
    public void deleteLinkToTestObject(String testCaseId, String testObjectId, String organizationId) {
        log.debug("#deleteLinkToTestObject: {}, {}, {}", testCaseId, testObjectId, organizationId);
        TestCase testCase = getTestCase(testCaseId, organizationId);
        testCaseDao.deleteLinkToTestObjectByTestObjectIdAndTestCaseIds(testObjectId, Collections.singletonList(testCaseId), false);
        testCase.setTestObjectsCount(testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
            Collections.singletonList(testCaseId),
            organizationId
        ).size());
        testCaseDao.update(testCase);
    }

    /**
     * Links that already exist are skipped. Test cases and test suites must belong to the
     * organization.
     */
    @Transactional
    public void addTestCasesToTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId) {
        log.debug("#addTestCasesToTestingTemplates: {}, {}", testingTemplateToTestCaseLinks, organizationId);
        if (CollectionUtils.isEmpty(testingTemplateToTestCaseLinks)) {
            return;
        }
        Map<String, TestCase> testCases = validateLinks(testingTemplateToTestCaseLinks, organizationId);
        Set<String> existingLinks = new HashSet<>();
        for (TestingTemplateToTestCaseLink link : testCaseDao.selectTestingTemplateToTestCaseLinksByTestCaseIds(new ArrayList<>(testCases.keySet()), false)) {
            existingLinks.add(link.getTestingTemplateId() + "|" + link.getTestCaseId());
        }
        for (TestingTemplateToTestCaseLink link : testingTemplateToTestCaseLinks) {
            if (existingLinks.add(link.getTestingTemplateId() + "|" + link.getTestCaseId())) {
                testCaseDao.addLinkToTestingTemplate(link.getTestCaseId(), link.getTestingTemplateId());
            }
        }
        updateTestSuitesCount(testCases.values());
    }

    @Transactional
    public void deleteTestCasesFromTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId) {
        log.debug("#deleteTestCasesFromTestingTemplates: {}, {}", testingTemplateToTestCaseLinks, organizationId);
        if (CollectionUtils.isEmpty(testingTemplateToTestCaseLinks)) {
            return;
        }
        Map<String, TestCase> testCases = validateLinks(testingTemplateToTestCaseLinks, organizationId);
        for (TestingTemplateToTestCaseLink link : testingTemplateToTestCaseLinks) {
            testCaseDao.deleteLinkToTestingTemplate(link.getTestCaseId(), link.getTestingTemplateId());
        }
        updateTestSuitesCount(testCases.values());
    }

    /**
     * Fields left null in the request keep their value.
     */
    @Transactional
    public void updateTestCase(TestCaseUpdateRequestV1 updateTestCaseRequest, String organizationId) {
        log.debug("#updateTestCase: {}, {}", updateTestCaseRequest, organizationId);
        TestCase testCase = getTestCase(updateTestCaseRequest.getId(), organizationId);
        if (updateTestCaseRequest.getTitle() != null) {
            if (StringUtils.isBlank(updateTestCaseRequest.getTitle())) {
                throw new ApplicationException("Test case title must not be blank");
            }
            testCase.setTitle(updateTestCaseRequest.getTitle());
        }
        if (updateTestCaseRequest.getTestCaseType() != null) {
            testCase.setTestCaseType(updateTestCaseRequest.getTestCaseType());
        }
        if (updateTestCaseRequest.getMessage() != null) {
            testCase.setMessage(updateTestCaseRequest.getMessage());
        }
        if (updateTestCaseRequest.getPartner() != null) {
            testCase.setPartner(updateTestCaseRequest.getPartner());
        }
        if (updateTestCaseRequest.getHasConfidentialData() != null) {
            testCase.setHasConfidentialData(updateTestCaseRequest.getHasConfidentialData());
        }
        testCaseDao.update(testCase);
    }

    @Transactional
    public void updateLandscapeLinkForTestCases(UpdateLandscapeLinkForTestCasesRequest updateLinksRequest, String organizationId) {
        log.debug("#updateLandscapeLinkForTestCases: {}, {}", updateLinksRequest, organizationId);
        if (CollectionUtils.isEmpty(updateLinksRequest.getTestCaseIds())) {
            throw new IllegalArgumentException("Test case ids are empty");
        }
        if (StringUtils.isNotBlank(updateLinksRequest.getLandscapeId())) {
            Landscape landscape = landscapeDao.getByIdAndOrganizationId(updateLinksRequest.getLandscapeId(), organizationId, false);
            if (landscape == null) {
                throw new ApplicationException(String.format("Cannot find landscape with id %s", updateLinksRequest.getLandscapeId()));
            }
        }
        for (TestCase testCase : searchTestCases(updateLinksRequest.getTestCaseIds(), organizationId)) {
            testCase.setLandscapeId(StringUtils.trimToNull(updateLinksRequest.getLandscapeId()));
            testCaseDao.update(testCase);
        }
    }

    /**
     * Moves the message groups of the test case to new test cases of the integration objects their
     * inbound messages belong to (PRO: by message header; other platforms: the live object with
     * the technical name of the agent object). Groups that stay with the current object remain; a
     * test case left without messages is deleted. Returns the ids of the created test cases.
     */
    @Transactional
    public List<String> reassignTestCaseAutomatically(String testCaseId, UserShortInfo user) throws LicenseException {
        log.debug("#reassignTestCaseAutomatically: {}, {}", testCaseId, user);
        String organizationId = user.getOrganizationId();
        TestCase testCase = getTestCase(testCaseId, organizationId);
        licenseService.validateTestingObjectLicense(Collections.singletonList(testCase), organizationId, false);
        IntegrationObject agentObject = getIntegrationObject(testCase.getAgentObjectId(), organizationId);

        IntegrationObjectSearchCriteria candidatesSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        candidatesSearchCriteria.setAgentId(agentObject.getAgentId());
        candidatesSearchCriteria.setDeleted(false);
        candidatesSearchCriteria.setInitObjectData(true);
        if (agentObject.getPlatform() != Platform.PRO) {
            candidatesSearchCriteria.setTechnicalName(agentObject.getEntityTitle());
        }
        List<IntegrationObject> candidates = integrationObjectSearchService.searchByCriteria(candidatesSearchCriteria);

        Map<String, List<Message>> groupIdToMessages = groupMessages(searchMessagesOfTestCases(Collections.singletonList(testCaseId), organizationId));
        Map<String, List<Message>> targetObjectIdToMessages = new LinkedHashMap<>();
        for (List<Message> groupMessages : groupIdToMessages.values()) {
            Message inboundMessage = groupMessages.stream().filter(message -> Direction.INBOUND.equals(message.getDirection())).findFirst().orElse(null);
            if (inboundMessage == null) {
                continue;
            }
            IntegrationObject target = findTargetIntegrationObject(agentObject, inboundMessage, candidates);
            if (target == null || target.getId().equals(agentObject.getId())) {
                continue;
            }
            targetObjectIdToMessages.computeIfAbsent(target.getId(), id -> new ArrayList<>()).addAll(groupMessages);
        }
        if (targetObjectIdToMessages.isEmpty()) {
            throw new ApplicationException(String.format("No other integration object was found for the messages of the test case %s", testCase.getTitle()));
        }

        Map<String, IntegrationObject> candidatesMap = Utils.buildIdToObjectMap(candidates, AbstractEntity::getId);
        List<String> newTestCaseIds = new ArrayList<>();
        int movedMessagesCount = 0;
        for (Map.Entry<String, List<Message>> entry : targetObjectIdToMessages.entrySet()) {
            IntegrationObject target = candidatesMap.get(entry.getKey());
            TestCase newTestCase = copyTestCase(testCase, target, user);
            testCaseDao.insert(newTestCase);
            moveMessages(entry.getValue(), newTestCase, target);
            movedMessagesCount += entry.getValue().size();
            linkWithTestObjectIfNotProductionSystem(newTestCase, target, organizationId);
            updateMessageCounters(newTestCase, entry.getValue());
            testCaseDao.update(newTestCase);
            newTestCaseIds.add(newTestCase.getId());
        }
        int totalMessagesCount = groupIdToMessages.values().stream().mapToInt(List::size).sum();
        if (movedMessagesCount == totalMessagesCount) {
            deleteTestCases(Collections.singletonList(testCaseId), organizationId);
        } else {
            updateMessageCounters(testCase, searchMessagesOfTestCases(Collections.singletonList(testCaseId), organizationId));
            testCaseDao.update(testCase);
        }
        return newTestCaseIds;
    }

    /**
     * Makes the given integration object (of the same platform) the agent object of the test case.
     */
    @Transactional
    public void reassignTestCaseManually(String testCaseId, String newAgentIntegrationObjectId, UserShortInfo user) throws LicenseException {
        log.debug("#reassignTestCaseManually: {}, {}, {}", testCaseId, newAgentIntegrationObjectId, user);
        String organizationId = user.getOrganizationId();
        TestCase testCase = getTestCase(testCaseId, organizationId);
        IntegrationObject currentAgentObject = getIntegrationObject(testCase.getAgentObjectId(), organizationId);
        IntegrationObject newAgentObject = getIntegrationObject(newAgentIntegrationObjectId, organizationId);
        if (newAgentObject.isDeleted()) {
            throw new ApplicationException(String.format("Integration object %s is deleted", newAgentObject.getEntityTitle()));
        }
        if (currentAgentObject.getPlatform() != newAgentObject.getPlatform()) {
            throw new ApplicationException(String.format(
                "Test case of platform %s can't be reassigned to an integration object of platform %s",
                currentAgentObject.getPlatform(),
                newAgentObject.getPlatform()
            ));
        }
        licenseService.validateTestingObjectLicense(Collections.singletonList(testCase), organizationId, false);
        testCase.setAgentObjectId(newAgentObject.getId());
        testCase.setAgentSystemId(newAgentObject.getAgentSystemId());
        testCaseDao.update(testCase);
        moveMessages(searchMessagesOfTestCases(Collections.singletonList(testCaseId), organizationId), testCase, newAgentObject);
    }

    /**
     * Deletes the test cases with their test runs (results, message runs, reports), messages and
     * links.
     */
    @Transactional
    public void deleteTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#deleteTestCases: {}, {}", testCaseIds, organizationId);
        List<TestCase> testCases = searchTestCases(testCaseIds, organizationId);
        if (testCases.isEmpty()) {
            return;
        }
        List<String> foundTestCaseIds = Utils.getValuesList(testCases, AbstractEntity::getId);
        deleteTestRunsOfTestCases(foundTestCaseIds, organizationId);
        List<Message> messages = searchMessagesOfTestCases(foundTestCaseIds, organizationId);
        if (!messages.isEmpty()) {
            messageService.delete(messages, organizationId);
        }
        testCaseDao.deleteTestObjectLinksByTestCaseIds(foundTestCaseIds, false);
        testCaseDao.deleteTestingTemplateLinksByTestCaseIds(foundTestCaseIds, false);
        testCaseDao.deleteByIds(foundTestCaseIds, false);
    }

    /**
     * Deletes the test runs of the test cases with their results, message runs and reports; the
     * test cases and their messages stay.
     */
    @Transactional
    public void cleanTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#cleanTestCases: {}, {}", testCaseIds, organizationId);
        List<TestCase> testCases = searchTestCases(testCaseIds, organizationId);
        if (testCases.isEmpty()) {
            return;
        }
        deleteTestRunsOfTestCases(Utils.getValuesList(testCases, AbstractEntity::getId), organizationId);
        for (TestCase testCase : testCases) {
            testCase.setTestRunsCount(0);
            testCase.setLastTestRunStatus(null);
            testCase.setLastTestRunDuration(0);
            testCaseDao.update(testCase);
        }
    }

    /**
     * Recalculates the order numbers of the outbound messages of the test case from the most
     * suitable comparison settings, else the recording configuration of its agent object.
     */
    @Transactional
    public void calculateOrderNumbers(String testCaseId, String organizationId) {
        log.debug("#calculateOrderNumbers: {}, {}", testCaseId, organizationId);
        TestCase testCase = getTestCase(testCaseId, organizationId);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testCase.getAgentObjectId()));
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(String.format("Can't find integration object by id %s", testCase.getAgentObjectId()));
        }
        IntegrationObject.RecordingConfiguration recordingConfiguration = integrationObjects.get(0).getRecordingConfiguration();
        ComparisonSettings comparisonSettings = sharedConfigService.getMostSuitableComparisonSettings(
            testCase.getMessage(),
            testCase.getPartner(),
            testCase.getId(),
            testCase.getAgentObjectId(),
            false
        );
        for (List<Message> groupMessages : groupMessages(searchMessagesOfTestCases(Collections.singletonList(testCaseId), organizationId)).values()) {
            List<Message> outboundMessages = groupMessages.stream().filter(message -> !Direction.INBOUND.equals(message.getDirection())).toList();
            boolean groupHasOnlyOneOutboundMessage = outboundMessages.size() == 1;
            for (Message message : outboundMessages) {
                String orderNumber = OrderNumberHelper.calculateOrderNumber(
                    message,
                    comparisonSettings,
                    recordingConfiguration,
                    forciblyUseOnlyAlphanumericOrderNumbers,
                    groupHasOnlyOneOutboundMessage,
                    () -> readPayload(message, organizationId)
                );
                if (!Objects.equals(orderNumber, message.getOrderNumber())) {
                    message.setOrderNumber(orderNumber);
                    messageDao.update(message);
                }
            }
        }
    }

    /**
     * Moves the messages, test object links and test suite links of the other test cases to the
     * first one and deletes the others. The test cases must have the same agent object, message
     * and partner.
     */
    @Transactional
    public void mergeTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#mergeTestCases: {}, {}", testCaseIds, organizationId);
        if (CollectionUtils.size(testCaseIds) < 2) {
            throw new IllegalArgumentException("At least two test cases are needed for merging");
        }
        Map<String, TestCase> testCasesMap = Utils.buildIdToObjectMap(searchTestCases(testCaseIds, organizationId), AbstractEntity::getId);
        List<String> notFoundIds = testCaseIds.stream().filter(id -> !testCasesMap.containsKey(id)).toList();
        if (!notFoundIds.isEmpty()) {
            throw new ApplicationException(String.format("Test cases with ids %s were not found", StringUtils.join(notFoundIds, ", ")));
        }
        TestCase target = testCasesMap.get(testCaseIds.get(0));
        List<TestCase> sources = testCaseIds.stream().skip(1).distinct().filter(id -> !id.equals(target.getId())).map(testCasesMap::get).toList();
        for (TestCase source : sources) {
            if (!target.areMergingFieldsEqual(source)) {
                throw new ApplicationException(String.format(
                    "Test case %s can't be merged into %s: agent object, message and partner must be equal",
                    source.getTitle(),
                    target.getTitle()
                ));
            }
        }
        List<String> sourceIds = Utils.getValuesList(sources, AbstractEntity::getId);

        for (Message message : searchMessagesOfTestCases(sourceIds, organizationId)) {
            message.setTestCaseId(target.getId());
            messageDao.update(message);
        }
        Set<String> targetTestObjectIds = new HashSet<>(Utils.getValuesList(
            testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(Collections.singletonList(target.getId()), organizationId),
            TestObjectToTestCaseLink::getTestIntegrationObjectId
        ));
        for (TestObjectToTestCaseLink link : testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(sourceIds, organizationId)) {
            if (targetTestObjectIds.add(link.getTestIntegrationObjectId())) {
                testCaseDao.addLinkToTestObject(target.getId(), link.getTestIntegrationObjectId());
            }
        }
        Set<String> targetTestingTemplateIds = new HashSet<>(Utils.getValuesList(
            testCaseDao.selectTestingTemplateToTestCaseLinksByTestCaseIds(Collections.singletonList(target.getId()), false),
            TestingTemplateToTestCaseLink::getTestingTemplateId
        ));
        for (TestingTemplateToTestCaseLink link : testCaseDao.selectTestingTemplateToTestCaseLinksByTestCaseIds(sourceIds, false)) {
            if (targetTestingTemplateIds.add(link.getTestingTemplateId())) {
                testCaseDao.addLinkToTestingTemplate(target.getId(), link.getTestingTemplateId());
            }
        }
        if (sources.stream().anyMatch(TestCase::isHasConfidentialData)) {
            target.setHasConfidentialData(true);
        }
        // The source test cases have no messages any more, so only their runs and links go.
        deleteTestCases(sourceIds, organizationId);

        updateMessageCounters(target, searchMessagesOfTestCases(Collections.singletonList(target.getId()), organizationId));
        target.setTestObjectsCount(targetTestObjectIds.size());
        target.setTestSuitesCount(targetTestingTemplateIds.size());
        testCaseDao.update(target);
    }

    /**
     * Each test case keeps its first message groups (oldest first) up to the requested count; the
     * other groups are deleted with their test run results.
     */
    @Transactional
    public void trimTestCases(TrimTestCasesRequest request, String organizationId) {
        log.debug("#trimTestCases: {}, {}", request, organizationId);
        if (CollectionUtils.isEmpty(request.getTestCaseIds())) {
            throw new IllegalArgumentException("Test case ids are empty");
        }
        if (request.getMaxMessageGroupsCount() < 1) {
            throw new IllegalArgumentException("At least one message group must be kept");
        }
        for (TestCase testCase : searchTestCases(request.getTestCaseIds(), organizationId)) {
            List<Message> messages = new ArrayList<>(searchMessagesOfTestCases(Collections.singletonList(testCase.getId()), organizationId));
            messages.sort(Comparator.comparing(Message::getCreationDate, Comparator.nullsLast(Comparator.naturalOrder())));
            List<String> groupIds = new ArrayList<>(groupMessages(messages).keySet());
            if (groupIds.size() <= request.getMaxMessageGroupsCount()) {
                continue;
            }
            for (String groupId : groupIds.subList(request.getMaxMessageGroupsCount(), groupIds.size())) {
                DeleteMessagesRequest deleteMessagesRequest = new DeleteMessagesRequest();
                deleteMessagesRequest.setGroupId(groupId);
                deleteMessagesRequest.setDeleteRelatedTestRunResults(true);
                messageService.removeMessagesByGroupId(deleteMessagesRequest, organizationId);
            }
            updateMessageCounters(testCase, searchMessagesOfTestCases(Collections.singletonList(testCase.getId()), organizationId));
            testCaseDao.update(testCase);
        }
    }

    /**
     * Deletes the organization's test runs older than the lifetime, with their results, message
     * runs and reports (the testing results cleaner job).
     */
    @Transactional
    public void deleteTestRunsOlderThan(int lifetimeDays, String organizationId) {
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setRunDateBefore(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(lifetimeDays)));
        deleteTestRuns(testRunSearchCriteria, organizationId);
    }

    private void deleteTestRunsOfTestCases(List<String> testCaseIds, String organizationId) {
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestCaseIds(testCaseIds);
        deleteTestRuns(testRunSearchCriteria, organizationId);
    }

    private void deleteTestRuns(TestRunSearchCriteria testRunSearchCriteria, String organizationId) {
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);
        if (testRuns.isEmpty()) {
            return;
        }
        List<String> testRunIds = Utils.getValuesList(testRuns, AbstractEntity::getId);

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(testRunIds);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        List<String> testRunResultIds = Utils.getValuesList(testRunResults, AbstractEntity::getId);

        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setTestRunIds(testRunIds);
        List<String> messageRunIds = Utils.getValuesList(messageRunDao.searchByCriteria(messageRunSearchCriteria, false), AbstractEntity::getId);

        if (!messageRunIds.isEmpty()) {
            messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(messageRunIds, false);
        }
        if (!testRunResultIds.isEmpty()) {
            messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(testRunResultIds, false);
            testRunResultDao.deleteByIds(testRunResultIds, false);
        }
        if (!messageRunIds.isEmpty()) {
            messageRunDao.deleteByIds(messageRunIds, false);
        }
        // Payloads of the received messages and the built reports.
        List<String> blobStoreEntryIds = new ArrayList<>(Utils.getValuesList(testRunResults, Message::getPayloadId));
        blobStoreEntryIds.addAll(Utils.getValuesList(testRuns, TestRun::getExcelReportId));
        blobStoreEntryIds.removeIf(Objects::isNull);
        if (!blobStoreEntryIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(blobStoreEntryIds, false);
        }
        testRunDao.deleteByIds(testRunIds, false);
    }

    private Map<String, TestCase> validateLinks(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId) {
        List<String> testCaseIds = testingTemplateToTestCaseLinks.stream().map(TestingTemplateToTestCaseLink::getTestCaseId).distinct().toList();
        List<String> testingTemplateIds = testingTemplateToTestCaseLinks.stream().map(TestingTemplateToTestCaseLink::getTestingTemplateId).distinct().toList();
        Map<String, TestCase> testCases = Utils.buildIdToObjectMap(searchTestCases(testCaseIds, organizationId), AbstractEntity::getId);
        if (testCases.size() != testCaseIds.size()) {
            throw new ApplicationException("Some test cases were not found");
        }
        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, false);
        if (testingTemplates.size() != testingTemplateIds.size()) {
            throw new ApplicationException("Some test suites were not found");
        }
        return testCases;
    }

    private void updateTestSuitesCount(java.util.Collection<TestCase> testCases) {
        List<TestingTemplateToTestCaseLink> links = testCaseDao.selectTestingTemplateToTestCaseLinksByTestCaseIds(
            Utils.getValuesList(new ArrayList<>(testCases), AbstractEntity::getId),
            false
        );
        Map<String, List<String>> testCaseIdToTemplateIds = Utils.buildMultiValueMapFromList(
            links,
            TestingTemplateToTestCaseLink::getTestCaseId,
            TestingTemplateToTestCaseLink::getTestingTemplateId
        );
        for (TestCase testCase : testCases) {
            testCase.setTestSuitesCount(CollectionUtils.size(testCaseIdToTemplateIds.get(testCase.getId())));
            testCaseDao.update(testCase);
        }
    }

    private IntegrationObject findTargetIntegrationObject(IntegrationObject agentObject, Message inboundMessage, List<IntegrationObject> candidates) {
        if (agentObject.getPlatform() != Platform.PRO) {
            return candidates.stream()
                .filter(candidate -> !candidate.getId().equals(agentObject.getId()))
                .filter(candidate -> candidate.getObjectType() == agentObject.getObjectType())
                .findFirst()
                .orElse(null);
        }
        Message.AdditionalData additionalData = inboundMessage.getDeserializedAdditionalData();
        MessageHeaderID messageHeader = new MessageHeaderID();
        if (additionalData.getFrom() != null) {
            messageHeader.setSenderPartyID(additionalData.getFrom().getPartyID());
            messageHeader.setSenderComponentID(additionalData.getFrom().getComponentID());
        }
        if (additionalData.getInterfaceInfo() != null) {
            messageHeader.setInterfaceName(additionalData.getInterfaceInfo().getName());
            messageHeader.setInterfaceNamespace(additionalData.getInterfaceInfo().getNamespace());
        }
        if (additionalData.getTo() != null) {
            messageHeader.setReceiverPartyID(additionalData.getTo().getPartyID());
            messageHeader.setReceiverComponentID(additionalData.getTo().getComponentID());
        }
        String stringifiedMessageHeader = ProIntegrationObjectData.getStringifiedHeader(messageHeader);
        String stringifiedMessageHeaderWithoutReceiver = stringifiedMessageHeader.substring(0, StringUtils.ordinalIndexOf(stringifiedMessageHeader, "|", 4));
        IntegrationObject senderMatch = null;
        for (IntegrationObject candidate : candidates) {
            ProIntegrationObjectData objectData = candidate.getConcreteObjectData(ProIntegrationObjectData.class);
            if (objectData == null || objectData.getHeader() == null) {
                continue;
            }
            String stringifiedHeader = ProIntegrationObjectData.getStringifiedHeader(objectData.getHeader());
            if (stringifiedHeader.equals(stringifiedMessageHeader)) {
                return candidate;
            }
            // Objects without a receiver (sender agreements) match by sender and interface.
            if (senderMatch == null && stringifiedHeader.equals(stringifiedMessageHeaderWithoutReceiver + "||")) {
                senderMatch = candidate;
            }
        }
        return senderMatch;
    }

    private TestCase copyTestCase(TestCase source, IntegrationObject agentObject, UserShortInfo user) {
        TestCase testCase = new TestCase();
        testCase.setOrganizationId(source.getOrganizationId());
        testCase.setAgentObjectId(agentObject.getId());
        testCase.setAgentSystemId(agentObject.getAgentSystemId());
        testCase.setCreationDate(new Date());
        testCase.setCreatedBy(user.getName());
        testCase.setProcessingType(source.getProcessingType());
        testCase.setTitle(source.getTitle());
        testCase.setTestCaseType(source.getTestCaseType());
        testCase.setHasConfidentialData(source.isHasConfidentialData());
        testCase.setMessage(source.getMessage());
        testCase.setPartner(source.getPartner());
        testCase.setLandscapeId(source.getLandscapeId());
        testCase.setAdditionalData(source.getAdditionalData());
        return testCase;
    }

    private void moveMessages(List<Message> messages, TestCase testCase, IntegrationObject agentObject) {
        for (Message message : messages) {
            message.setTestCaseId(testCase.getId());
            message.setObjectType(agentObject.getObjectType());
            messageDao.update(message);
        }
    }

    private void linkWithTestObjectIfNotProductionSystem(TestCase testCase, IntegrationObject agentObject, String organizationId) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(Collections.singletonList(agentObject.getAgentId()));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
        if (agents.isEmpty() || agents.get(0).getDeserializedAdditionalData().isProductionSystem()) {
            return;
        }
        testCaseDao.addLinkToTestObject(testCase.getId(), agentObject.getId());
        testCase.setTestObjectsCount(1);
    }

    private static void updateMessageCounters(TestCase testCase, List<Message> messages) {
        testCase.setReceivedInboundCount((int) messages.stream().filter(message -> Direction.INBOUND.equals(message.getDirection())).count());
        testCase.setReceivedOutboundCount((int) messages.stream().filter(message -> !Direction.INBOUND.equals(message.getDirection())).count());
    }

    private byte[] readPayload(Message message, String organizationId) {
        if (message.getPayloadEntry() != null && message.getPayloadEntry().getPayload() != null) {
            return message.getPayloadEntry().getPayload();
        }
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getDecompressedEntry(message.getPayloadId(), organizationId);
        return payloadEntry != null ? payloadEntry.getPayload() : null;
    }

    private static Map<String, List<Message>> groupMessages(List<Message> messages) {
        Map<String, List<Message>> groupIdToMessages = new LinkedHashMap<>();
        for (Message message : messages) {
            groupIdToMessages.computeIfAbsent(message.getGroupId() != null ? message.getGroupId() : message.getId(), key -> new ArrayList<>()).add(message);
        }
        return groupIdToMessages;
    }

    private List<Message> searchMessagesOfTestCases(List<String> testCaseIds, String organizationId) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(testCaseIds);
        return messageDao.searchByCriteria(messageSearchCriteria, false);
    }

    private List<TestCase> searchTestCases(List<String> testCaseIds, String organizationId) {
        if (CollectionUtils.isEmpty(testCaseIds)) {
            return new ArrayList<>();
        }
        return testCaseDao.searchByCriteria(TestCaseSearchCriteria.builder(organizationId).testCaseIds(testCaseIds).build());
    }

    private TestCase getTestCase(String testCaseId, String organizationId) {
        TestCase testCase = testCaseId != null ? testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, false) : null;
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find test case with id %s", testCaseId));
        }
        return testCase;
    }

    private IntegrationObject getIntegrationObject(String integrationObjectId, String organizationId) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(String.format("Cannot find integration object with id %s", integrationObjectId));
        }
        return integrationObjects.get(0);
    }
}
