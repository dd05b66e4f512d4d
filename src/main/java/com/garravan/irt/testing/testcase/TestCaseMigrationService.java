package com.garravan.irt.testing.testcase;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testcase.creation.CommonTestCaseCreationService;
import com.garravan.irt.testing.testcase.creation.MessageGroupProcessor;
import com.garravan.irt.testing.testcase.dto.MigrateTestCasesRequest;
import com.garravan.irt.testing.testcase.dto.MigrateTestCasesResponse;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

/**
 * Migration of PI (PRO) test cases to Cloud Integration: the messages of each PI test case are
 * copied into a new test case of the target integration flow, marked as migrated from PRO to CPI.
 * Also builds the PI message interface keys (message header) of test cases, used to find the
 * migrated integration flows.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseMigrationService {

    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final CommonTestCaseCreationService commonTestCaseCreationService;

    /**
     * Each source test case is migrated on its own; a failing one is reported in the response and
     * does not stop the others.
     */
    @Transactional
    public MigrateTestCasesResponse migrateTestCases(MigrateTestCasesRequest request, String userName, String organizationId) {
        log.debug("#migrateTestCases: {}, {}, {}", request, userName, organizationId);
        if (CollectionUtils.isEmpty(request.getTestCaseIds())) {
            throw new IllegalArgumentException("Test case ids are empty");
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(request.getTargetIntegrationObjectId()));
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> targets = StringUtils.isBlank(request.getTargetIntegrationObjectId())
            ? Collections.emptyList()
            : integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);
        if (targets.isEmpty()) {
            throw new ApplicationException(String.format("Cannot find the target integration object with id %s", request.getTargetIntegrationObjectId()));
        }
        IntegrationObject target = targets.get(0);
        if (!target.getPlatform().isCpi()) {
            throw new ApplicationException(String.format("The target integration object %s is not a Cloud Integration object", target.getEntityTitle()));
        }
        Agent targetAgent = agentDao.getByIdAndOrganizationId(target.getAgentId(), organizationId);
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Cannot find agent of integration object %s", target.getEntityTitle()));
        }

        MigrateTestCasesResponse response = new MigrateTestCasesResponse();
        List<TestCase> testCases = testCaseDao.searchByCriteria(TestCaseSearchCriteria.builder(organizationId).testCaseIds(request.getTestCaseIds()).build());
        Map<String, TestCase> testCasesMap = new HashMap<>();
        testCases.forEach(testCase -> testCasesMap.put(testCase.getId(), testCase));
        for (String testCaseId : request.getTestCaseIds()) {
            TestCase testCase = testCasesMap.get(testCaseId);
            if (testCase == null) {
                response.getNotMigratedTestCaseIds().add(testCaseId);
                response.getErrorMessages().add(String.format("Test case with id %s was not found", testCaseId));
                continue;
            }
            try {
                response.getCreatedTestCaseIds().addAll(migrateTestCase(testCase, target, targetAgent, request, userName, organizationId));
            } catch (Exception ex) {
                log.error("Test case {} couldn't be migrated", testCase.getTitle(), ex);
                response.getNotMigratedTestCaseIds().add(testCaseId);
                response.getErrorMessages().add(String.format("Test case %s couldn't be migrated: %s", testCase.getTitle(), getMessage(ex)));
            }
        }
        return response;
    }

    /**
     * One key per distinct PI message header of the inbound messages of the test cases, in the
     * form sender party|sender component|interface name|interface namespace|receiver party|receiver
     * component.
     */
    public List<String> buildPiMessageInterfaceKeysForTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#buildPiMessageInterfaceKeysForTestCases: {}, {}", testCaseIds, organizationId);
        if (CollectionUtils.isEmpty(testCaseIds)) {
            return new ArrayList<>();
        }
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(testCaseIds);
        messageSearchCriteria.setDirection(Direction.INBOUND);
        Set<String> keys = new LinkedHashSet<>();
        for (Message message : messageDao.searchByCriteria(messageSearchCriteria, false)) {
            Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
            if (additionalData.getSourceSystemPlatform() != Platform.PRO) {
                continue;
            }
            MessageHeaderID header = new MessageHeaderID();
            if (additionalData.getFrom() != null) {
                header.setSenderPartyID(additionalData.getFrom().getPartyID());
                header.setSenderComponentID(additionalData.getFrom().getComponentID());
            }
            if (additionalData.getInterfaceInfo() != null) {
                header.setInterfaceName(additionalData.getInterfaceInfo().getName());
                header.setInterfaceNamespace(additionalData.getInterfaceInfo().getNamespace());
            }
            if (additionalData.getTo() != null) {
                header.setReceiverPartyID(additionalData.getTo().getPartyID());
                header.setReceiverComponentID(additionalData.getTo().getComponentID());
            }
            keys.add(ProIntegrationObjectData.getStringifiedHeader(header));
        }
        return new ArrayList<>(keys);
    }

    private List<String> migrateTestCase(TestCase testCase,
                                         IntegrationObject target,
                                         Agent targetAgent,
                                         MigrateTestCasesRequest request,
                                         String userName,
                                         String organizationId) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCase.getId()));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);
        if (messages.isEmpty()) {
            throw new ApplicationException("The test case has no messages");
        }

        // Copies keep the message group structure under new group ids and get their own payloads.
        Map<String, String> oldToNewGroupIds = new HashMap<>();
        Map<String, String> oldToNewOutboundGroupIds = new HashMap<>();
        List<Message> copiedMessages = new ArrayList<>();
        for (Message message : messages) {
            Message copiedMessage = Message.copyMessage(message);
            copiedMessage.setTestCaseId(null);
            copiedMessage.setRecordingRequestId(null);
            copiedMessage.setObjectType(target.getObjectType());
            copiedMessage.setCreatedBy(userName);
            copiedMessage.setCreationDate(new Date());
            if (message.getGroupId() != null) {
                copiedMessage.setGroupId(oldToNewGroupIds.computeIfAbsent(message.getGroupId(), key -> UUID.randomUUID().toString()));
            }
            if (message.getOutboundGroupId() != null) {
                copiedMessage.setOutboundGroupId(oldToNewOutboundGroupIds.computeIfAbsent(message.getOutboundGroupId(), key -> UUID.randomUUID().toString()));
            }
            if (message.getPayloadId() != null) {
                BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(message.getPayloadId(), organizationId);
                if (payloadEntry == null) {
                    throw new ApplicationException(String.format("Cannot find payload of message %s", message.getId()));
                }
                BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(payloadEntry);
                copiedPayload.setCreatedBy(userName);
                blobStoreEntryDao.insert(copiedPayload);
                copiedMessage.setPayloadId(copiedPayload.getId());
            }
            // The message and partner of the test case stay the keys of the migrated test case.
            copiedMessage.getDeserializedAdditionalData().setMessage(testCase.getMessage());
            copiedMessage.getDeserializedAdditionalData().setPartner(testCase.getPartner());
            copiedMessage.serializeAdditionalData();
            messageDao.insert(copiedMessage);
            copiedMessages.add(copiedMessage);
        }

        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages =
            MessageGroupProcessor.groupAndFilterMessagesForTestCaseCreation(copiedMessages, Integer.MAX_VALUE, true, null);
        if (groupedMessages.isEmpty()) {
            throw new ApplicationException("The test case has no inbound messages");
        }
        Date sourcePiTestCaseCreationDate = testCase.getDeserializedAdditionalData().getSourcePiTestCaseCreationDate() != null
            ? testCase.getDeserializedAdditionalData().getSourcePiTestCaseCreationDate()
            : testCase.getCreationDate();
        Map<String, TestCase> createdTestCases = commonTestCaseCreationService.createTestCasesWithValidationStep(
            TestCaseCreationRequest.builder()
                .filteredGroupedMessagesForTestcaseCreation(groupedMessages)
                .agentObjectId(target.getId())
                .hasConfidentialData(testCase.isHasConfidentialData() || targetAgent.isHasConfidentialData())
                .testObjectIds(request.getTestObjectIds() != null ? request.getTestObjectIds() : new ArrayList<>())
                .agent(targetAgent)
                .creatorUserName(userName)
                .testingTemplateId(StringUtils.trimToNull(request.getTestingTemplateId()))
                .testcaseTitle(testCase.getTitle())
                .testcaseType(testCase.getTestCaseType())
                .groupId(UUID.randomUUID().toString())
                .landscapeId(testCase.getLandscapeId())
                .sourceOfData(testCase.getDeserializedAdditionalData().getSourceOfData())
                .migratedFromProToCpi(true)
                .sourcePiTestCaseCreationDate(sourcePiTestCaseCreationDate)
                .batchMode(false)
                .build()
        );
        List<String> createdTestCaseIds = new ArrayList<>();
        createdTestCases.values().forEach(createdTestCase -> createdTestCaseIds.add(createdTestCase.getId()));
        return createdTestCaseIds;
    }
}
