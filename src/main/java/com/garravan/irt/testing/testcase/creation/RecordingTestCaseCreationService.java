package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.CreateTestCaseFromRecordingRequestRequestV1;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Turns the messages recorded by recording requests into test cases of the recorded integration
 * object; the messages move from the recording request to the created test cases.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RecordingTestCaseCreationService {

    private static final String DEFAULT_TEST_CASE_TITLE = "Recorded Testcase";

    private final AgentDao agentDao;
    private final MessageDao messageDao;
    private final RecordingRequestDao recordingRequestDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final CommonTestCaseCreationService commonTestCaseCreationService;
    private final OrderNumberProcessor orderNumberProcessor;

    @Transactional
    public List<TestCase> createFromRecordingRequests(List<CreateTestCaseFromRecordingRequestRequestV1> requests, UserShortInfo user) throws LicenseException {
        log.debug("#createFromRecordingRequests: {}, {}", requests, user);
        if (CollectionUtils.isEmpty(requests)) {
            throw new ApplicationException("Requests must not be empty");
        }
        List<TestCase> createdTestCases = new ArrayList<>();
        for (CreateTestCaseFromRecordingRequestRequestV1 request : requests) {
            createdTestCases.addAll(createFromRecordingRequest(request, user));
        }
        return createdTestCases;
    }

    private List<TestCase> createFromRecordingRequest(CreateTestCaseFromRecordingRequestRequestV1 request, UserShortInfo user) {
        String organizationId = user.getOrganizationId();
        RecordingRequest recordingRequest = StringUtils.isBlank(request.getRecordingRequestId())
            ? null
            : recordingRequestDao.getByIdAndOrganizationId(request.getRecordingRequestId(), organizationId, false);
        if (recordingRequest == null) {
            throw new ApplicationException(String.format("Cannot find recording request with id %s", request.getRecordingRequestId()));
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(recordingRequest.getAgentObjectId()));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(String.format("Cannot find the recorded integration object with id %s", recordingRequest.getAgentObjectId()));
        }
        IntegrationObject agentObject = integrationObjects.get(0);
        Agent agent = agentDao.getByIdAndOrganizationId(agentObject.getAgentId(), organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent of integration object %s", agentObject.getEntityTitle()));
        }

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setRecordingRequestIds(Collections.singletonList(recordingRequest.getId()));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);
        if (messages.isEmpty()) {
            throw new ApplicationException(String.format("Recording request %s has no recorded messages", recordingRequest.getId()));
        }

        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages = MessageGroupProcessor.groupAndFilterMessagesForTestCaseCreation(
            messages,
            request.getCountOfMessagesForTestCase(),
            true,
            agentObject
        );
        if (groupedMessages.isEmpty()) {
            throw new ApplicationException(String.format("Recording request %s has no message group usable for a test case", recordingRequest.getId()));
        }
        TestCaseType testCaseType = request.getTestCaseType() != null ? request.getTestCaseType() : TestCaseType.REGRESSION;
        orderNumberProcessor.validateOrderNumber(agentObject, groupedMessages, TestCaseType.BASELINE.equals(testCaseType), null);

        List<String> testObjectIds;
        if (CollectionUtils.isNotEmpty(request.getTestObjectIds())) {
            testObjectIds = request.getTestObjectIds();
        } else if (agentObject.isDeleted() || agent.getDeserializedAdditionalData().isProductionSystem()) {
            testObjectIds = new ArrayList<>();
        } else {
            testObjectIds = Collections.singletonList(agentObject.getId());
        }
        String testingTemplateId = StringUtils.defaultIfBlank(request.getTestingTemplateId(), recordingRequest.getTestingTemplateId());

        Map<String, TestCase> testCasesMap = commonTestCaseCreationService.createTestCasesWithValidationStep(
            TestCaseCreationRequest.builder()
                .filteredGroupedMessagesForTestcaseCreation(groupedMessages)
                .agentObjectId(agentObject.getId())
                .hasConfidentialData(agent.isHasConfidentialData() || recordingRequest.isHasConfidentialData())
                .testObjectIds(testObjectIds)
                .agent(agent)
                .creatorUserName(user.getName())
                .testingTemplateId(testingTemplateId)
                .testcaseTitle(StringUtils.defaultIfBlank(request.getTestCaseTitle(), DEFAULT_TEST_CASE_TITLE))
                .testcaseType(testCaseType)
                .groupId(UUID.randomUUID().toString())
                .landscapeId(request.getLandscapeId())
                .migratedFromProToCpi(false)
                .batchMode(false)
                .build()
        );
        return new ArrayList<>(testCasesMap.values());
    }
}
