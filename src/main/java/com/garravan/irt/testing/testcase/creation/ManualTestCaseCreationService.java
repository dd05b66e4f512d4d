package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testcase.creation.domain.TestCaseArchiveParser;
import com.garravan.irt.testing.testcase.creation.dto.AbstractUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.CreateTestcasesManuallyRequest;
import com.garravan.irt.testing.testcase.creation.dto.ProUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;
import com.garravan.irt.testing.testcase.creation.dto.UploadedMessageExtendedDto;
import com.garravan.irt.testing.testcase.creation.dto.UploadedMessagesPackageDto;
import com.garravan.irt.testing.utils.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Creates test cases from messages uploaded by the user: a zip archive (sent with the request or
 * lying in the archive directory of the server) or single message files with their metadata.
 * Each uploaded message group becomes a group of the created test case of the integration object.
 */
@Slf4j
@Service
public class ManualTestCaseCreationService {

    private static final String DEFAULT_TEST_CASE_TITLE = "Manual Testcase";

    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final CommonTestCaseCreationService commonTestCaseCreationService;
    private final MessageProcessor messageProcessor;
    private final OrderNumberProcessor orderNumberProcessor;
    private final String archiveDirectory;

    public ManualTestCaseCreationService(AgentDao agentDao,
                                         IntegrationObjectSearchService integrationObjectSearchService,
                                         CommonTestCaseCreationService commonTestCaseCreationService,
                                         MessageProcessor messageProcessor,
                                         OrderNumberProcessor orderNumberProcessor,
                                         @Value("${irt.testing.manual-test-case-creation.archive-directory:}") String archiveDirectory) {
        this.agentDao = agentDao;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.commonTestCaseCreationService = commonTestCaseCreationService;
        this.messageProcessor = messageProcessor;
        this.orderNumberProcessor = orderNumberProcessor;
        this.archiveDirectory = archiveDirectory;
    }

    @Transactional
    public List<TestCase> createManuallyByArchive(CreateTestcasesManuallyRequest request, InputStream archive, UserShortInfo user) {
        log.debug("#createManuallyByArchive: {}, {}", request, user);
        IntegrationObject integrationObject = getIntegrationObject(request.getIntegrationObjectId(), user.getOrganizationId());
        TestCaseArchiveParser.extractArchiveAndFillRequest(request, integrationObject.getObjectType(), archive);
        return createFromMessagesPackages(request, integrationObject, request.getMessagesPackageDtos(), null, user);
    }

    /**
     * The archive is read from the archive directory of the server (property
     * irt.testing.manual-test-case-creation.archive-directory); paths leaving it are refused.
     */
    @Transactional
    public List<TestCase> createManuallyByArchiveFromServer(CreateTestcasesManuallyRequest request, UserShortInfo user) throws IOException, LicenseException {
        log.debug("#createManuallyByArchiveFromServer: {}, {}", request, user);
        if (StringUtils.isBlank(archiveDirectory)) {
            throw new ApplicationException("The archive directory of the server is not configured (irt.testing.manual-test-case-creation.archive-directory)");
        }
        if (StringUtils.isBlank(request.getArchivePath())) {
            throw new ApplicationException("Archive path must be defined");
        }
        Path baseDirectory = Path.of(archiveDirectory).toAbsolutePath().normalize();
        Path archivePath = baseDirectory.resolve(request.getArchivePath()).normalize();
        if (!archivePath.startsWith(baseDirectory) || !Files.isRegularFile(archivePath)) {
            throw new ApplicationException(String.format("Archive %s is not found in the archive directory of the server", request.getArchivePath()));
        }
        IntegrationObject integrationObject = getIntegrationObject(request.getIntegrationObjectId(), user.getOrganizationId());
        try (InputStream archive = Files.newInputStream(archivePath)) {
            TestCaseArchiveParser.extractArchiveAndFillRequest(request, integrationObject.getObjectType(), archive);
        }
        return createFromMessagesPackages(request, integrationObject, request.getMessagesPackageDtos(), request.getArchivePath(), user);
    }

    /**
     * Messages refer to their payload and dynamic configuration files by index in the uploaded
     * parts; messages with the same group key form one message group.
     */
    @Transactional
    public List<TestCase> createManually(CreateTestcasesManuallyRequest request,
                                         List<UploadedMessageExtendedDto> messages,
                                         List<MultipartFile> payloads,
                                         List<MultipartFile> dynamicConfigurations,
                                         UserShortInfo user) throws IOException, LicenseException {
        log.debug("#createManually: {}, {}, {}", request, messages, user);
        if (CollectionUtils.isEmpty(messages)) {
            throw new ApplicationException("Messages must be defined");
        }
        IntegrationObject integrationObject = getIntegrationObject(request.getIntegrationObjectId(), user.getOrganizationId());
        Map<String, UploadedMessagesPackageDto> groupKeyToPackage = new LinkedHashMap<>();
        for (UploadedMessageExtendedDto message : messages) {
            String groupKey = StringUtils.defaultIfBlank(message.getGroupKey(), UUID.randomUUID().toString());
            UploadedMessagesPackageDto messagesPackage = groupKeyToPackage.computeIfAbsent(groupKey, key -> new UploadedMessagesPackageDto());
            messagesPackage.setTestWithAggregator(messagesPackage.isTestWithAggregator() || message.isTestWithAggregator());

            ProUploadedMessageDto uploadedMessage = new ProUploadedMessageDto();
            uploadedMessage.setDirection(message.getDirection());
            uploadedMessage.setOrderNumber(message.getOrderNumber());
            uploadedMessage.setProcessingType(message.getProcessingType());
            uploadedMessage.setStage(message.getStage());
            uploadedMessage.setSenderParty(message.getSenderParty());
            uploadedMessage.setSenderService(message.getSenderService());
            uploadedMessage.setInterfaceName(message.getInterfaceName());
            uploadedMessage.setInterfaceNamespace(message.getInterfaceNamespace());
            uploadedMessage.setReceiverParty(message.getReceiverParty());
            uploadedMessage.setReceiverService(message.getReceiverService());
            uploadedMessage.setPayload(toByteArray(payloads, message.getPayloadIndex(), "payload"));
            uploadedMessage.setDynamicConfiguration(toByteArray(dynamicConfigurations, message.getDynamicConfigurationIndex(), "dynamic configuration"));
            if (uploadedMessage.getPayload() != null) {
                uploadedMessage.setPayloadFilename(uploadedMessage.getPayload().getTitle());
            }
            messagesPackage.getMessages().add(uploadedMessage);
        }
        return createFromMessagesPackages(request, integrationObject, new ArrayList<>(groupKeyToPackage.values()), null, user);
    }

    private List<TestCase> createFromMessagesPackages(CreateTestcasesManuallyRequest request,
                                                      IntegrationObject integrationObject,
                                                      List<UploadedMessagesPackageDto> messagesPackages,
                                                      String archivePath,
                                                      UserShortInfo user) {
        if (CollectionUtils.isEmpty(messagesPackages)) {
            throw new ApplicationException("No messages were found in the upload");
        }
        String organizationId = user.getOrganizationId();
        Agent agent = agentDao.getByIdAndOrganizationId(integrationObject.getAgentId(), organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent of integration object %s", integrationObject.getEntityTitle()));
        }

        List<Message> messages = new ArrayList<>();
        try {
            for (UploadedMessagesPackageDto messagesPackage : messagesPackages) {
                String groupId = UUID.randomUUID().toString();
                for (AbstractUploadedMessageDto uploadedMessage : messagesPackage.getMessages()) {
                    Message message = messageProcessor.processInboundMessage(agent, uploadedMessage, groupId, messagesPackage.isTestWithAggregator(),
                        integrationObject, null, user, null, null, null);
                    if (uploadedMessage.getDirection() != null && !Direction.INBOUND.equals(uploadedMessage.getDirection())) {
                        message.setDirection(uploadedMessage.getDirection());
                    }
                    messages.add(message);
                }
            }
        } catch (IOException ex) {
            throw new ApplicationException("Error occurred while creating test case messages: " + ex.getMessage(), ex);
        }

        // All uploaded groups go into one test case per message and partner.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages =
            MessageGroupProcessor.groupAndFilterMessagesForTestCaseCreation(messages, messagesPackages.size(), true, null);
        if (groupedMessages.isEmpty()) {
            throw new ApplicationException("The uploaded message groups have no inbound message");
        }
        orderNumberProcessor.validateOrderNumber(integrationObject, groupedMessages, false, null);
        messageProcessor.persistPreparedMessages(groupedMessages);

        List<String> testObjectIds = integrationObject.isDeleted() || agent.getDeserializedAdditionalData().isProductionSystem()
            ? new ArrayList<>()
            : Collections.singletonList(integrationObject.getId());
        Map<String, TestCase> testCasesMap = commonTestCaseCreationService.createTestCasesWithValidationStep(
            TestCaseCreationRequest.builder()
                .filteredGroupedMessagesForTestcaseCreation(groupedMessages)
                .agentObjectId(integrationObject.getId())
                .hasConfidentialData(agent.isHasConfidentialData())
                .testObjectIds(testObjectIds)
                .agent(agent)
                .creatorUserName(user.getName())
                .testcaseTitle(StringUtils.defaultIfBlank(request.getTestCaseTitle(), DEFAULT_TEST_CASE_TITLE))
                .testcaseType(TestCaseType.REGRESSION)
                .groupId(UUID.randomUUID().toString())
                .archivePath(archivePath)
                .migratedFromProToCpi(false)
                .batchMode(false)
                .build()
        );
        return new ArrayList<>(testCasesMap.values());
    }

    private static ByteArray toByteArray(List<MultipartFile> files, int index, String kind) throws IOException {
        if (index < 0) {
            return null;
        }
        if (files == null || index >= files.size()) {
            throw new ApplicationException(String.format("The uploaded %s file with index %d is missing", kind, index));
        }
        MultipartFile file = files.get(index);
        ByteArray byteArray = new ByteArray();
        byteArray.setBytes(file.getBytes());
        byteArray.setTitle(file.getOriginalFilename());
        return byteArray;
    }

    private IntegrationObject getIntegrationObject(String integrationObjectId, String organizationId) {
        if (StringUtils.isBlank(integrationObjectId)) {
            throw new ApplicationException("Integration object id must be defined");
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(String.format("Cannot find integration object with id %s", integrationObjectId));
        }
        return integrationObjects.get(0);
    }
}
