/*
 * Builds new test cases from data already captured by test runs, either as a projection of an old
 * test case's own messages or from the inbound messages plus the actual outputs stored in test run
 * results. Both public paths start a batch session on testCaseDao, load the test run and its
 * original test case, and keep only the test object links that are not deleted. They then copy
 * messages and payload blobs under fresh group ids and hand the copies to createTestCases. That
 * method inserts the copies, looks up the agent integration object, groups the messages and
 * delegates to CommonTestCaseCreationService. FindResultGroupsAndInboundMessages must be invoked
 * before its getters are read.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testcase.creation.dto.ExtractRelatedSourceDataAsTestCaseRequest;
import com.garravan.irt.testing.testcase.creation.dto.ExtractRelatedSourceDataAsTestCaseResult;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;
import com.garravan.irt.testing.testcase.creation.exception.AllTestObjectsDeletedException;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose collaborators are all final and injected through the Lombok-generated
 * constructor; it keeps no mutable state between calls, so each public call works only on its own
 * arguments and the DAOs.
 */
@Slf4j
@AllArgsConstructor
@Service
public class TestingResultTestCaseCreationService {

    /**
     * Prefix for the description of a projection's source of data; it ends in the only colon that
     * createSourceOfDataFromProjection relies on to strip an earlier prefix, so a projection of a
     * projection still carries a single prefix.
     */
    private final static String SOURCE_OF_DATA_FROM_PROJECTION_TEMPLATE = "Projection of test case created from: ";

    private final AgentDao agentDao;
    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final CommonTestCaseCreationService commonTestCaseCreationService;
    private final MessageDataService messageDataService;
    /**
     * Resolves or creates the testing template (test suite) that extracted test cases are attached
     * to.
     */
    private final TestingTemplateProcessor testingTemplateProcessor;
    /**
     * Checks order numbers of grouped messages; used only when a test case is rebuilt from test
     * run results, not for projections.
     */
    private final OrderNumberProcessor orderNumberProcessor;

    /**
     * Creates projection test cases for one or more test runs and reports how many were created.
     * With message group ids and exactly one run id, only those groups of that run are projected.
     * Otherwise the group ids in the request are not used, and each run's own non-successful
     * results pick the groups. A testing template is created or resolved first when a suite id or
     * title is given, and its id is passed to every new test case. The call fails when no test
     * case results.
     */
    @Transactional
    public ExtractRelatedSourceDataAsTestCaseResult extractRelatedSourceDataAsTestCase(String organizationId, String userName,
                                                                                       ExtractRelatedSourceDataAsTestCaseRequest extractRelatedSourceDataAsTestCaseRequest) {
        log.debug("#extractRelatedSourceDataAsTestCase(String organizationId, String userName, ExtractRelatedSourceDataAsTestCaseRequest extractRelatedSourceDataAsTestCaseRequest): {}, {}, {}", organizationId, userName, extractRelatedSourceDataAsTestCaseRequest);
        boolean batchMode = true;
        // Opened before any DAO read so the batch-mode lookups below run in the batch session.
        testCaseDao.initBatchSession();
        TestingTemplate testingTemplate = null;
        if (StringUtils.isNotBlank(extractRelatedSourceDataAsTestCaseRequest.getTestSuiteId())
                || StringUtils.isNotBlank(extractRelatedSourceDataAsTestCaseRequest.getTestSuiteTitle())) {
            testingTemplate = testingTemplateProcessor.createOrGetTestingTemplate(extractRelatedSourceDataAsTestCaseRequest.getTestSuiteId(),
                    extractRelatedSourceDataAsTestCaseRequest.getTestSuiteTitle(), userName, organizationId);
        }
        // The template id may be null, and createTestCaseByMessageGroupIds then passes a null
        // suite id to the creation request.
        ExtractRelatedSourceDataAsTestCaseResult result = new ExtractRelatedSourceDataAsTestCaseResult(testingTemplate != null ? testingTemplate.getId() : null);
        // Single-run branch; an AllTestObjectsDeletedException here is not caught and ends the
        // whole call, unlike in the per-run loop below.
        if (CollectionUtils.isNotEmpty(extractRelatedSourceDataAsTestCaseRequest.getMessageGroupIds()) && CollectionUtils.size(extractRelatedSourceDataAsTestCaseRequest.getTestRunIds()) == 1) {
            result.setCreatedTestCasesCount(CollectionUtils.size(
                    createTestCaseByMessageGroupIds(organizationId, userName, extractRelatedSourceDataAsTestCaseRequest.getTestRunIds().get(0), extractRelatedSourceDataAsTestCaseRequest.getMessageGroupIds(), result.getTestSuiteId(), true).values()
            ));
        } else if (CollectionUtils.isNotEmpty(extractRelatedSourceDataAsTestCaseRequest.getTestRunIds())) {
            List<TestCase> createdTestCases = new ArrayList<>();
            List<String> testRunIds = extractRelatedSourceDataAsTestCaseRequest.getTestRunIds();
            // One criteria object is reused for every run; only its run id list is replaced on
            // each pass.
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            for (String testRunId : testRunIds) {
                // A set, because several results of one run can share a group id and each group
                // must be projected once.
                Set<String> messageGroupIds = new HashSet<>();
                testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
                List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, true);
                for (TestRunResult testRunResult : testRunResults) {
                    // A result's group is kept unless it succeeded, or unless it is an ERROR
                    // result while skipAlreadyComparedResults is set. For results in SUCCESS,
                    // ERROR and some third status, the flag off keeps the ERROR and third groups;
                    // the flag on keeps only the third.
                    if (!TestRunResultStatus.SUCCESS.equals(testRunResult.getResultStatus()) &&
                            !(extractRelatedSourceDataAsTestCaseRequest.isSkipAlreadyComparedResults() && TestRunResultStatus.ERROR.equals(testRunResult.getResultStatus()))) {
                        messageGroupIds.add(testRunResult.getGroupId());
                    }
                }
                // A run whose results all pass the filter adds nothing and needs no message
                // lookup.
                if (CollectionUtils.isNotEmpty(messageGroupIds)) {
                    try {
                        createdTestCases.addAll(createTestCaseByMessageGroupIds(
                                organizationId, userName, testRunId, new ArrayList<>(messageGroupIds), result.getTestSuiteId(), true
                        ).values());
                    } catch (AllTestObjectsDeletedException ex) {
                        log.warn(ex.getMessage());
                        result.getSkippedTestCaseMessages().add(ex.getMessage());
                    }
                }
            }
            result.setCreatedTestCasesCount(CollectionUtils.size(createdTestCases));
            // When every run was skipped for deleted test objects, the error lists each skip
            // reason, joined by semicolons, instead of the generic message below.
            if (result.getCreatedTestCasesCount() == 0 && CollectionUtils.isNotEmpty(result.getSkippedTestCaseMessages())) {
                throw new ApplicationException("Test Cases weren't created from related source data!\n" + StringUtils.join(result.getSkippedTestCaseMessages(), ";\n"));
            }
        }
        // Also covers a request with neither group ids nor run ids, and the single-run branch
        // returning an empty map.
        if (result.getCreatedTestCasesCount() == 0) {
            throw new ApplicationException("Test Cases weren't created from related source data!");
        }
        return result;
    }

    /**
     * Rebuilds a test case from a run's results. Each inbound message is copied and every selected
     * result becomes a new outbound message carrying the result's payload. A null or empty filter
     * selects every result of the run. The new test case keeps the old title, has no test suite,
     * is order-number validated and records TESTING_RESULTS as its source of data. The created
     * test cases are not returned.
     */
    @Transactional
    public void createTestCaseByTestRunResults(String testRunId, List<String> testRunResultsFilter, String organizationId, String userName) {
        log.debug("#createTestCaseByTestRunResults: testRunId, testRunResultsFilter, organizationId, userName: {}, {}, {}, {}", testRunId, testRunResultsFilter, organizationId, userName);
        testCaseDao.initBatchSession();
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId);
        Assert.notNull(testRun, "Test Run entity with id " + testRunId + " not found!");
        TestCase oldTestCase = testCaseDao.getById(testRun.getTestCaseId());
        Assert.notNull(oldTestCase, "Test case with id " + testRun.getTestCaseId() + " not found!");

        // Throws AllTestObjectsDeletedException, uncaught here, when every linked test object is
        // deleted.
        List<String> testObjectIds = resolveAliveTestObjectIds(oldTestCase, organizationId, true);

        FindResultGroupsAndInboundMessages foundResultGroupsAndInboundMessages = new FindResultGroupsAndInboundMessages(testRunId, testRunResultsFilter, organizationId).invoke();
        Map<String, List<TestRunResult>> resultGroups = foundResultGroupsAndInboundMessages.getResultGroups();
        List<Message> inboundMessages = foundResultGroupsAndInboundMessages.getInboundMessages();

        List<Message> preparedMessagesForBatchInsert = new ArrayList<>();

        // Passing true makes every inbound copy get a new group id; the returned result-to-message
        // map is not needed on this path.
        copyMessages(resultGroups, inboundMessages, preparedMessagesForBatchInsert, organizationId, userName, true);
        // The message count passed for grouping is the number of inbound messages, one per result
        // group.
        createTestCases(organizationId, userName, oldTestCase, testObjectIds, preparedMessagesForBatchInsert, inboundMessages.size(), null,
                oldTestCase.getTitle(), true, initSourceOfDataFromTestRun(testRun), true);
    }

    /**
     * Copies every message of the given groups that belongs to the run's test case and creates
     * projection test cases from them. The count used for grouping is the number of distinct group
     * ids, and order numbers are not validated. The source of data becomes a projection of the old
     * one, or unknown when the old test case has none.
     */
    private Map<String, TestCase> createTestCaseByMessageGroupIds(String organizationId, String userName, String testRunId, List<String> messageGroupIds, String testSuiteId,
                                                                  boolean batchMode) {
        // Removes blank ids from the caller's list in place, so the emptiness check and the later
        // size count only real ids.
        CollectionUtils.filter(messageGroupIds, StringUtils::isNoneBlank);
        if (CollectionUtils.isEmpty(messageGroupIds)) {
            throw new ApplicationException("List of message group ids shouldn't be empty");
        }
        
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, batchMode);
        Assert.notNull(testRun, "Test Run entity with id " + testRunId + " not found!");
        TestCase oldTestCase = testCaseDao.getById(testRun.getTestCaseId(), batchMode);
        Assert.notNull(oldTestCase, "Test case with id " + testRun.getTestCaseId() + " not found!");
        
        List<String> testObjectIds = resolveAliveTestObjectIds(oldTestCase, organizationId, batchMode);

        // Limiting the search to the old test case keeps messages of the same group id from other
        // test cases out of the copy.
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setGroupIds(messageGroupIds);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(oldTestCase.getId()));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        List<Message> preparedMessagesForBatchInsert = new ArrayList<>();

        copyMessages(messages, preparedMessagesForBatchInsert, organizationId, userName, batchMode);

        SourceOfData sourceOfData = Optional.ofNullable(oldTestCase.getDeserializedAdditionalData().getSourceOfData()).isPresent()
                ? createSourceOfDataFromProjection(oldTestCase.getDeserializedAdditionalData().getSourceOfData())
                : SourceOfData.unknown();
        // append additionally "Projection" keyword and timestamp to changed title,
        // so newly created test case is a projection to parent one
        return createTestCases(organizationId, userName, oldTestCase, testObjectIds, preparedMessagesForBatchInsert, messageGroupIds.size(),
                testSuiteId, String.format("Projection_%s|%s",
                        IrtUtils.getFormattedDate(new Date(), "yyyyMMddHHmmss"),
                        oldTestCase.getTitle()),
                false, sourceOfData, batchMode);
    }

    /**
     * Shared last step of both paths. Every prepared message is stored first, then the old test
     * case's agent integration object is loaded with its object data and recording configuration.
     * The messages are grouped and filtered with that object. Most descriptive fields of the
     * request, such as confidentiality, type, agent and migration data, are taken from the old
     * test case. A new random group id ties together the test cases of this call. Returns the map
     * produced by CommonTestCaseCreationService; callers use only its values.
     */
    private Map<String, TestCase> createTestCases(String organizationId, String userName, TestCase oldTestCase, List<String> testObjectIds,
                                                  List<Message> preparedMessagesForBatchInsert, int countOfMessagesForTestCase, String testSuiteId,
                                                  String testCaseTitle, boolean needToValidateOrderNumber, SourceOfData sourceOfData, boolean batchMode) {
        // Additional data is handled through MessageDataService before each message row is
        // inserted; all messages are stored before any grouping or validation below can throw.
        preparedMessagesForBatchInsert.forEach(message -> {
            messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(message);
            messageDao.insert(message);
        });

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(oldTestCase.getAgentObjectId()));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        // An empty search result means the old test case's agent object id no longer resolves in
        // this organization.
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(String.format("Integration object with id '%s' not found!", oldTestCase.getAgentObjectId()));
        }

        // Only the first integration object found is used, both here and for order number
        // validation.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessagesForTestcaseCreation = MessageGroupProcessor
                .groupAndFilterMessagesForTestCaseCreation(preparedMessagesForBatchInsert, countOfMessagesForTestCase, true, integrationObjects.get(0));

        if (needToValidateOrderNumber) {
            orderNumberProcessor.validateOrderNumber(integrationObjects.get(0), filteredGroupedMessagesForTestcaseCreation, false, null);
        }

        return commonTestCaseCreationService.createTestCasesWithValidationStep(TestCaseCreationRequest.builder()
                .filteredGroupedMessagesForTestcaseCreation(filteredGroupedMessagesForTestcaseCreation)
                .agentObjectId(oldTestCase.getAgentObjectId())
                .hasConfidentialData(oldTestCase.isHasConfidentialData())
                .testObjectIds(testObjectIds)
                .agent(agentDao.getById(oldTestCase.getDeserializedAdditionalData().getAgentId()))
                .creatorUserName(userName)
                .testingTemplateId(testSuiteId)
                .testcaseTitle(testCaseTitle)
                .testcaseType(oldTestCase.getTestCaseType())
                .groupId(UUID.randomUUID().toString())
                .sourceOfData(sourceOfData)
                .batchMode(batchMode)
                .migratedFromProToCpi(oldTestCase.getDeserializedAdditionalData().isMigratedFromProToCpi())
                .sourcePiTestCaseCreationDate(oldTestCase.getDeserializedAdditionalData().getSourcePiTestCaseCreationDate())
                .build()
        );
    }

    /**
     * Copies messages for a projection and inserts a duplicate of every payload blob. The copies
     * are then regrouped so that each original group id maps to one new random id shared by all
     * its copies, and likewise each original outbound group id of OUTBOUND copies. For A and B in
     * group g1, with B outbound in og1, and C in g2: A and B share one new group id, C gets
     * another, and B gets a new outbound id. Prepared messages are appended group by group in
     * HashMap order, not in input order.
     */
    private void copyMessages(List<Message> messages,
                              List<Message> preparedMessagesForBatchInsert,
                              String organizationId, String userName, boolean batchMode) {
        Map<String, List<Message>> groupIdToMessagesMap = new HashMap<>();
        Map<String, List<Message>> outboundGroupIdToMessagesMap = new HashMap<>();

        for (Message message : messages) {
            Message newMessage = Message.copyMessage(message);
            // Cleared so the copy is not tied to the old test case.
            newMessage.setTestCaseId(null);
            newMessage.setCreatedBy(userName);
            newMessage.setCreationDate(new Date());
            // At this point the copy still holds the original payload id, so the original blob is
            // read; the line after the insert points the copy at the duplicated blob.
            BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(blobStoreEntryDao.getByIdAndOrganizationId(newMessage.getPayloadId(), organizationId, batchMode));
            copiedPayload.setCreatedBy(userName);
            blobStoreEntryDao.insert(copiedPayload);
            newMessage.setPayloadId(copiedPayload.getId());

            // Keyed by the original message's group id, so copies from one original group stay
            // together.
            groupIdToMessagesMap.computeIfAbsent(message.getGroupId(), k -> new ArrayList<>()).add(newMessage);
            if (Direction.OUTBOUND.equals(newMessage.getDirection())) {
                // Only OUTBOUND copies get a new outbound group id; a null original outbound id is
                // one HashMap key, so all such copies end up sharing one new id.
                outboundGroupIdToMessagesMap.computeIfAbsent(message.getOutboundGroupId(), k -> new ArrayList<>()).add(newMessage);
            }
        }

        for (Map.Entry<String, List<Message>> groupIdToMessages : groupIdToMessagesMap.entrySet()) {
            String newGroupId = UUID.randomUUID().toString();
            for (Message message : groupIdToMessages.getValue()) {
                message.setGroupId(newGroupId);
                preparedMessagesForBatchInsert.add(message);
            }
        }
        // Runs after the copies were added to the prepared list; it changes the same objects, so
        // the added messages see the new outbound ids.
        for (Map.Entry<String, List<Message>> outboundGroupIdToMessages : outboundGroupIdToMessagesMap.entrySet()) {
            String newOutboundGroupId = UUID.randomUUID().toString();
            for (Message message : outboundGroupIdToMessages.getValue()) {
                message.setOutboundGroupId(newOutboundGroupId);
            }
        }
    }

    /**
     * Returns the ids of the old test case's linked test objects that still exist and are not
     * deleted, each once and in link order. No links gives an empty list without error. If every
     * linked object is missing or deleted, an AllTestObjectsDeletedException names them. If only
     * some are, a warning is logged and they are left out. For links t1, t2, t1 with t2 deleted,
     * the result is t1.
     */
    private List<String> resolveAliveTestObjectIds(TestCase oldTestCase, String organizationId, boolean batchMode) {
        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(Collections.singletonList(oldTestCase.getId()), organizationId, batchMode);
        List<String> testObjectIds = Utils.getValuesList(testObjectToTestCaseLinks, TestObjectToTestCaseLink::getTestIntegrationObjectId);
        if (CollectionUtils.isEmpty(testObjectIds)) {
            return testObjectIds;
        }

        IntegrationObjectSearchCriteria linkedTestObjectsSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        linkedTestObjectsSearchCriteria.setIntegrationObjectIds(testObjectIds);
        Map<String, IntegrationObject> testObjectIdToTestObject = Utils.buildIdToObjectMap(integrationObjectSearchService.searchByCriteria(linkedTestObjectsSearchCriteria, batchMode), AbstractEntity::getId);

        List<String> aliveTestObjectIds = new ArrayList<>();
        List<String> deletedTestObjectDescriptions = new ArrayList<>();
        // LinkedHashSet drops duplicate links while keeping the first-seen order.
        for (String testObjectId : new LinkedHashSet<>(testObjectIds)) {
            IntegrationObject testObject = testObjectIdToTestObject.get(testObjectId);
            if (testObject != null && !testObject.isDeleted()) {
                aliveTestObjectIds.add(testObjectId);
            } else {
                // An object missing from the search is described by its raw id; a deleted one by
                // its title and agent system id.
                deletedTestObjectDescriptions.add(
                        testObject != null
                                ? String.format("%s (%s)", testObject.getTitle(), testObject.getAgentSystemId())
                                : testObjectId
                );
            }
        }

        if (!deletedTestObjectDescriptions.isEmpty()) {
            if (aliveTestObjectIds.isEmpty()) {
                throw new AllTestObjectsDeletedException(
                        String.format(
                                "Test case '%s' (%s) is skipped because all its test objects are deleted: %s",
                                oldTestCase.getTitle(),
                                oldTestCase.getAgentSystemId(),
                                StringUtils.join(deletedTestObjectDescriptions, ", ")
                        )
                );
            }
            log.warn(
                    "Test objects {} linked with test case {} (id {}) are deleted and won't be linked with the new test case",
                    deletedTestObjectDescriptions,
                    oldTestCase.getTitle(),
                    oldTestCase.getId()
            );
        }
        return aliveTestObjectIds;
    }

    /**
     * For each inbound message, optionally copies it with its payload under a fresh group id. Each
     * of its results, sorted by order number, becomes a new OUTBOUND message in the same group,
     * with its own new outbound group id and a duplicated result payload. Stage, processing type,
     * message type, confidentiality, remote payload id and additional data come from the result;
     * object type and the aggregator flag come from the inbound message. Returns a map from result
     * id to the outbound message built from it.
     */
    private Map<String, Message> copyMessages(Map<String, List<TestRunResult>> resultGroups, List<Message> inboundMessages, List<Message> preparedMessagesForBatchInsert, String organizationId, String userName,
                                              boolean copyInboundMessages) {
        Map<String, Message> testRunResultToCopiedMessage = new HashMap<>();

        for (Message inboundMessage : inboundMessages) {

            // Without copying, the outbound messages join the inbound message's existing group.
            String groupId = copyInboundMessages ? UUID.randomUUID().toString() : inboundMessage.getGroupId();

            if (copyInboundMessages) {
                Message newInboundMessage = Message.copyMessage(inboundMessage);
                newInboundMessage.setGroupId(groupId);
                newInboundMessage.setTestCaseId(null);
                newInboundMessage.setCreatedBy(userName);
                newInboundMessage.setCreationDate(new Date());
                // Unlike the projection copy, the blob is read by id alone, without the
                // organization id.
                BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(blobStoreEntryDao.getById(inboundMessage.getPayloadId()));
                copiedPayload.setCreatedBy(userName);
                blobStoreEntryDao.insert(copiedPayload);
                newInboundMessage.setPayloadId(copiedPayload.getId());

                preparedMessagesForBatchInsert.add(newInboundMessage);
            }

            // Inbound messages were looked up from the keys of resultGroups, so each has a list
            // here; the sort changes that list in place and, being a plain comparing, fails on a
            // null order number.
            resultGroups.get(inboundMessage.getId()).sort(Comparator.comparing(TestRunResult::getOrderNumber));

            for (TestRunResult runResult : resultGroups.get(inboundMessage.getId())) {

                // One result without a stored payload aborts the whole creation, so a test case
                // never contains an outbound message with no payload.
                if (runResult.getPayloadId() == null) {
                    throw new ApplicationException("Chosen groups have at least one not received result. It is not possible to create a test case from such groups.");
                }

                // A new outbound group per result, unlike the projection copy, which keeps copies
                // of one outbound group together.
                String newOutboundGroupId = UUID.randomUUID().toString();
                Message outboundMessage = new Message();
                outboundMessage.setOrganizationId(organizationId);
                outboundMessage.setGroupId(groupId);
                outboundMessage.setOutboundGroupId(newOutboundGroupId);
                outboundMessage.setOrderNumber(runResult.getOrderNumber());
                outboundMessage.setObjectType(inboundMessage.getObjectType());
                outboundMessage.setDirection(Direction.OUTBOUND);

                outboundMessage.setStage(runResult.getStage());
                outboundMessage.setProcessingType(runResult.getProcessingType());
                outboundMessage.setMessageType(runResult.getMessageType());

                outboundMessage.setCreationDate(new Date());
                outboundMessage.setCreatedBy(userName);
                outboundMessage.setRemoteProcessingDate(new Date());
                outboundMessage.setHasConfidentialData(runResult.isHasConfidentialData());
                outboundMessage.setTestWithAggregator(inboundMessage.isTestWithAggregator());

                BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(blobStoreEntryDao.getById(runResult.getPayloadId()));
                copiedPayload.setCreatedBy(userName);
                blobStoreEntryDao.insert(copiedPayload);

                outboundMessage.setPayloadId(copiedPayload.getId());
                outboundMessage.setRemotePayloadId(runResult.getRemotePayloadId());
                outboundMessage.setAdditionalData(runResult.getAdditionalData());

                preparedMessagesForBatchInsert.add(outboundMessage);
                testRunResultToCopiedMessage.put(runResult.getId(), outboundMessage);
            }
        }

        return testRunResultToCopiedMessage;
    }

    /**
     * Source of data for a test case rebuilt from results: created at the run date, changed now,
     * with no manually appended messages.
     */
    private SourceOfData initSourceOfDataFromTestRun(TestRun testRun) {
        return SourceOfData.builder()
                .hasManuallyAppendedMessages(false)
                .testCaseSourceDataType(TestCaseSourceDataType.TESTING_RESULTS)
                .lastChangeDate(new Date())
                .creationDate(testRun.getRunDate())
                .build();
    }

    /**
     * Builds a new PROJECTION source of data that keeps the parent's deployed version, integration
     * object name and creation date, with last change set to now. The description is the fixed
     * prefix followed by the parent's description.
     */
    private SourceOfData createSourceOfDataFromProjection(SourceOfData sourceOfData) {
        SourceOfData sourceOfDataProjection = new SourceOfData();
        sourceOfDataProjection.setLastChangeDate(new Date());
        sourceOfDataProjection.setDeployedVersion(sourceOfData.getDeployedVersion());
        sourceOfDataProjection.setIntegrationObjectName(sourceOfData.getIntegrationObjectName());
        sourceOfDataProjection.setCreationDate(sourceOfData.getCreationDate());
        // For a parent that is already a projection, text up to and including the first colon is
        // cut off and trimmed. "Projection of test case created from: X" becomes "X", so the
        // result is again the prefix plus "X". A description without a colon gives indexOf of -1,
        // so the whole trimmed text is kept.
        if (sourceOfData.getTestCaseSourceDataType().equals(TestCaseSourceDataType.PROJECTION)) {
            String previousSourceOfDataState = sourceOfData.getSourceOfDataFormattedDescription().substring(sourceOfData.getSourceOfDataFormattedDescription().indexOf(":") + 1).trim();
            sourceOfDataProjection.setSourceOfDataFormattedDescription(SOURCE_OF_DATA_FROM_PROJECTION_TEMPLATE + previousSourceOfDataState);
        } else {
            sourceOfDataProjection.setSourceOfDataFormattedDescription(SOURCE_OF_DATA_FROM_PROJECTION_TEMPLATE + sourceOfData.getSourceOfDataFormattedDescription());
        }
        sourceOfDataProjection.setTestCaseSourceDataType(TestCaseSourceDataType.PROJECTION);
        return sourceOfDataProjection;
    }

    /**
     * Method object that loads a run's results, grouped by inbound message id, together with those
     * inbound messages. The getters return null until invoke() has run. It is an inner class so
     * that it can use the service's DAOs.
     */
    private class FindResultGroupsAndInboundMessages {
        private String testRunId;
        private List<String> testRunResultIds;
        private String organizationId;
        /**
         * Maps an inbound message id to every selected result produced for it.
         */
        private Map<String, List<TestRunResult>> resultGroups;
        private List<Message> inboundMessages;

        public FindResultGroupsAndInboundMessages(String testRunId, List<String> testRunResultIds, String organizationId) {
            this.testRunId = testRunId;
            this.testRunResultIds = testRunResultIds;
            this.organizationId = organizationId;
        }

        public Map<String, List<TestRunResult>> getResultGroups() {
            return resultGroups;
        }

        public List<Message> getInboundMessages() {
            return inboundMessages;
        }

        /**
         * Searches the run's results, narrowed to the given result ids only when that list is
         * non-empty. It groups them by inbound message id, then loads the inbound messages whose
         * ids appear as keys. Returns this so construction, invoke and getters can be chained.
         */
        public FindResultGroupsAndInboundMessages invoke() {
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
            if (CollectionUtils.isNotEmpty(testRunResultIds)) {
                testRunResultSearchCriteria.setTestRunResultIds(testRunResultIds);
            }

            List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, true);
            resultGroups = new HashMap<>();
            Set<String> selectedInboundIds = new HashSet<>();
            for (TestRunResult testRunResult : testRunResults) {
                // Creates the list for an inbound id on its first result; later results of the
                // same inbound message are appended to it.
                if (!resultGroups.containsKey(testRunResult.getInboundMessageId())) {
                    resultGroups.put(testRunResult.getInboundMessageId(), new ArrayList<>());
                }
                resultGroups.get(testRunResult.getInboundMessageId()).add(testRunResult);
                selectedInboundIds.add(testRunResult.getInboundMessageId());
            }

            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            messageSearchCriteria.setMessageIds(new ArrayList<>(selectedInboundIds));
            inboundMessages = messageDao.searchByCriteria(messageSearchCriteria, true);
            return this;
        }
    }

}
