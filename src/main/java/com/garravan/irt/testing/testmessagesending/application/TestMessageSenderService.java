package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.testing.pimessagesender.MessageSenderService;
import com.garravan.irt.testing.pimessagesender.dto.SendMessageResult;
import com.garravan.irt.testing.testcase.run.BeScenarioManagementService;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.application.dto.SplitTestRunIdsResult;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.IdocCpiMessageAdapter;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import tools.jackson.dataformat.xml.XmlMapper;

/**
 * Sends the recorded inbound message of a test run to the test system and compares the answer
 * with the recorded outbound message of the same group. Called by TestMessageSenderRoute.
 */
@Slf4j
@Service("testMessageSenderService")
public class TestMessageSenderService extends AbstractTestMessageSender {

    /** Traced CPI header holding the path the recorded message was sent to, e.g. /http/orders. */
    private static final String CAMEL_HTTP_URI = "CamelHttpUri";
    private static final String CORRELATION_ID_HEADER = "correlationId";
    private static final XmlMapper XML_MAPPER = new XmlMapper();

    private final TestRunMapper testRunMapper;
    private final TestRunDao testRunDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final AgentDao agentDao;
    private final MessageDao messageDao;
    private final RequestContextCreationService requestContextCreationService;
    private final MessageSenderFactory messageSenderFactory;
    private final CommonMessageAdapter commonMessageAdapter;
    private final IdocCpiMessageAdapter idocCpiMessageAdapter;
    private final MessageSenderService messageSenderService;
    private final BeScenarioManagementService beScenarioManagementService;
    private final DiffHelper diffHelper = new DiffHelper();

    public TestMessageSenderService(
        BlobStoreEntryDao blobStoreEntryDao,
        MessageRunDao messageRunDao,
        TestRunMapper testRunMapper,
        TestRunDao testRunDao,
        IntegrationObjectDao integrationObjectDao,
        AgentDao agentDao,
        MessageDao messageDao,
        RequestContextCreationService requestContextCreationService,
        MessageSenderFactory messageSenderFactory,
        @Qualifier("commonMessageAdapter") CommonMessageAdapter commonMessageAdapter,
        IdocCpiMessageAdapter idocCpiMessageAdapter,
        MessageSenderService messageSenderService,
        BeScenarioManagementService beScenarioManagementService
    ) {
        super(blobStoreEntryDao, messageRunDao);
        this.testRunMapper = testRunMapper;
        this.testRunDao = testRunDao;
        this.integrationObjectDao = integrationObjectDao;
        this.agentDao = agentDao;
        this.messageDao = messageDao;
        this.requestContextCreationService = requestContextCreationService;
        this.messageSenderFactory = messageSenderFactory;
        this.commonMessageAdapter = commonMessageAdapter;
        this.idocCpiMessageAdapter = idocCpiMessageAdapter;
        this.messageSenderService = messageSenderService;
        this.beScenarioManagementService = beScenarioManagementService;
    }

    /**
     * Groups the test runs by the system of their test object; runs testing with mock data are
     * also listed apart.
     */
    public SplitTestRunIdsResult splitTestRunIds(@Body List<String> testRunIds) {
        SplitTestRunIdsResult result = new SplitTestRunIdsResult();
        for (String testRunId : testRunIds) {
            TestRun testRun = testRunMapper.getById(testRunId);
            IntegrationObject testObject = testRun != null
                ? integrationObjectDao.selectIntegrationObjectByIdAndOrganizationId(testRun.getTestObjectId(), testRun.getOrganizationId())
                : null;
            if (testObject == null) {
                log.warn("Test run {} or its test object was not found, its messages are not sent", testRunId);
                continue;
            }
            result.getAgentIdToTestRunIds().computeIfAbsent(testObject.getAgentId(), key -> new ArrayList<>()).add(testRunId);
            integrationObjectDao.initTestConfiguration(List.of(testObject), testRun.getOrganizationId(), false);
            if (testObject.getTestConfiguration() != null && testObject.getTestConfiguration().isTestWithMockData()) {
                result.getAgentIdToTestRunsRelatedToBeWithMockDataTesting().computeIfAbsent(testObject.getAgentId(), key -> new ArrayList<>()).add(testRun);
            }
        }
        return result;
    }

    /**
     * Sends the inbound message (headers "testRun" and "inboundMessage") to the address it was
     * recorded at on the test system, marks its message run SENT and compares the answer. A PI/PO
     * system gets it at its SOAP adapter with the sender, receiver and interface it was recorded
     * with; its answer is not compared, the message id it names is kept to poll the message.
     */
    public void sendMessage(Exchange exchange) {
        TestRun testRun = exchange.getIn().getHeader("testRun", TestRun.class);
        Message inboundMessage = exchange.getIn().getHeader("inboundMessage", Message.class);
        boolean batchMode = Boolean.TRUE.equals(exchange.getIn().getHeader("batchMode", Boolean.class));
        String organizationId = testRun.getOrganizationId();

        IntegrationObject testObject = integrationObjectDao.selectIntegrationObjectByIdAndOrganizationId(testRun.getTestObjectId(), organizationId);
        if (testObject == null) {
            throw new ApplicationException(String.format("Test object %s of test run %s is not found", testRun.getTestObjectId(), testRun.getId()));
        }
        Agent agent = agentDao.getByIdAndOrganizationId(testObject.getAgentId(), organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Test system of test run %s is not found", testRun.getId()));
        }
        Message.AdditionalData inboundAdditionalData = inboundMessage.getDeserializedAdditionalData();
        String correlationId = UUID.randomUUID().toString();
        exchange.getIn().setHeader(CORRELATION_ID_HEADER, correlationId);
        beScenarioManagementService.registerSentMessage(correlationId, testRun, inboundMessage);
        IntegrationObject.TestConfiguration testConfiguration = testObject.getTestConfiguration() != null
            ? testObject.getTestConfiguration() : IntegrationObject.TestConfiguration.builder().build();
        HttpHeaders httpHeaders = prepareHttpHeaders(agent.getPlatform(), correlationId, inboundAdditionalData, testConfiguration);
        BlobStoreEntry payloadEntry = inboundMessage.getPayloadId() != null
            ? blobStoreEntryDao.getDecompressedEntry(inboundMessage.getPayloadId(), organizationId) : null;
        byte[] payload = payloadEntry != null && payloadEntry.getPayload() != null ? payloadEntry.getPayload() : new byte[0];

        boolean piSystem = agent.getPlatform() == Platform.PRO;
        String url = piSystem ? agent.getSystemId() : buildUrl(agent, inboundAdditionalData);
        log.debug("Sending message {} of test run {} to {}", inboundMessage.getId(), testRun.getId(), url);
        ResponseEntity<String> responseEntity = piSystem
            ? messageSenderService.sendToSoapAdapter(agent, soapAdapterHeader(inboundAdditionalData), new String(payload, StandardCharsets.UTF_8))
            : send(testObject, inboundAdditionalData, MessageSendingContext.builder()
            .requestContext(requestContextCreationService.createRequestContext(agent)).messageSenderFactory(messageSenderFactory).iflmapUrl(url).messagePayload(payload)
            .inboundMessagePayload(payloadEntry != null ? payloadEntry : new BlobStoreEntry()).httpHeaders(httpHeaders).httpMethod(HttpMethod.POST)
            .request(new HttpEntity<>(payload, httpHeaders)).defaultContentTypeCharset(StandardCharsets.UTF_8.name()).shouldUseOauth(true));
        if (!responseEntity.getStatusCode().is2xxSuccessful()) {
            throw new ApplicationException(String.format("Test system answered %s to %s", responseEntity.getStatusCode().value(), url));
        }

        MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRun.getId(), inboundMessage.getId(), batchMode);
        if (messageRun != null) {
            messageRun.setRunStatus(MessageRunStatus.SENT);
            messageRun.setSendingDate(new Date());
            // A PI system's messages are polled by the message id its SOAP adapter answers.
            messageRun.getDeserializedAdditionalData().setCorrelationId(piSystem ? piMessageId(responseEntity.getBody(), correlationId) : correlationId);
            // A PI system answers the sender, not with the message its receiver got, so its answer is not compared.
            messageRun.setErrorMessage(piSystem ? null : compareWithRecordedOutput(testRun, inboundMessage, responseEntity.getBody(), batchMode));
            messageRun.serializeAdditionalData();
            messageRunDao.update(messageRun, batchMode);
        }
    }

    /**
     * Records the caught exception on the message run as SENT_WITH_ERROR.
     */
    public void handleErrorDuringMessageSending(Exchange exchange) {
        Exception exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        if (exception == null) {
            exception = new ApplicationException(exchange.getIn().getHeader("errorMessage", String.class));
        }
        try {
            logErrorAndUpdateMessageRun(
                exchange.getIn().getHeader("inboundMessageId", String.class),
                exchange.getIn().getHeader("testRunId", String.class),
                exception,
                exchange.getIn().getHeader(CORRELATION_ID_HEADER, String.class),
                Boolean.TRUE.equals(exchange.getIn().getHeader("batchMode", Boolean.class))
            );
        } catch (Exception ex) {
            log.error("Can't store the sending error of message {}: {}", exchange.getIn().getHeader("inboundMessageId"), ex.getMessage(), ex);
        }
    }

    /**
     * Recounts the messages of the test run from its message runs and stores the counters.
     */
    public synchronized void finishMessageSending(Exchange exchange) {
        String testRunId = exchange.getIn().getHeader("testRunId", String.class);
        boolean batchMode = Boolean.TRUE.equals(exchange.getIn().getHeader("batchMode", Boolean.class));
        TestRun testRun = testRunMapper.getById(testRunId);
        if (testRun == null) {
            return;
        }
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(
            new MessageRunSearchCriteria(testRun.getOrganizationId(), null, null, null, Collections.singletonList(testRunId)), batchMode);
        List<MessageRun> processedRuns = messageRuns.stream().filter(run -> run.getRunStatus() != null).toList();
        testRun.setTotalTestedMessagesCount(messageRuns.size());
        testRun.setFailedMessagesCount((int) processedRuns.stream()
            .filter(run -> run.getRunStatus() == MessageRunStatus.SENT_WITH_ERROR || StringUtils.isNotBlank(run.getErrorMessage())).count());
        testRun.setSuccessfulMessagesCount(processedRuns.size() - testRun.getFailedMessagesCount());
        testRunDao.update(testRun, batchMode);
    }

    /**
     * Sends through the adapter of the test object's type: an API proxy through the API proxy
     * sender, an IDoc (traced IDoc headers) through the IDoc sender of the iFlow's /cxf address, any
     * other message through the CPI iFlow sender.
     */
    private ResponseEntity<String> send(IntegrationObject testObject, Message.AdditionalData inboundAdditionalData, MessageSendingContext.MessageSendingContextBuilder context) {
        if (testObject.getObjectType() == IntegrationObjectType.API_PROXY) {
            return commonMessageAdapter.sendMessageToApiProxy(context.build());
        }
        MessageSendingContext built = context.build();
        boolean idoc = Message.AdditionalData.deserializeTraceMessageProperties(inboundAdditionalData.getSerializedTraceMessageProperties()).stream()
            .anyMatch(property -> StringUtils.equalsAnyIgnoreCase(property.getName(), "SapIDocType", "SapIDocTransferId"));
        if (idoc) {
            String path = URI.create(built.getIflmapUrl()).getRawPath();
            SenderMetadata senderMetadata = new SenderMetadata();
            senderMetadata.setUrl(StringUtils.removeStart(path, "/cxf"));
            return idocCpiMessageAdapter.sendMessage(context.iflmapUrl(StringUtils.removeEnd(built.getIflmapUrl(), path)).senderMetadata(senderMetadata).build()).getResponseEntity();
        }
        return commonMessageAdapter.sendMessageToCpiIFlow(built.getRequestContext(), built.getRequest(), built.getIflmapUrl(), HttpMethod.POST, messageSenderFactory, false).getResponseEntity();
    }

    /**
     * The sender, receiver and interface a recorded PI message was processed with, for the SOAP
     * adapter of the PI system.
     */
    private static SendMessageResult soapAdapterHeader(Message.AdditionalData inboundAdditionalData) {
        if (inboundAdditionalData.getFrom() == null || inboundAdditionalData.getInterfaceInfo() == null) {
            throw new ApplicationException("The sender or interface of the recorded PI message is unknown");
        }
        CommunicationComponentID to = inboundAdditionalData.getTo() != null ? inboundAdditionalData.getTo() : new CommunicationComponentID();
        return SendMessageResult.builder()
            .senderParty(inboundAdditionalData.getFrom().getPartyID()).senderComponent(inboundAdditionalData.getFrom().getComponentID())
            .receiverParty(to.getPartyID()).receiverComponent(to.getComponentID())
            .interfaceName(inboundAdditionalData.getInterfaceInfo().getName()).interfaceNamespace(inboundAdditionalData.getInterfaceInfo().getNamespace())
            .build();
    }

    /**
     * The message id in the SOAP header of the SOAP adapter's answer; the given default when it
     * names none.
     */
    private static String piMessageId(String soapAnswer, String defaultId) {
        String messageId = StringUtils.isBlank(soapAnswer) ? null : XML_MAPPER.readTree(soapAnswer).path("Header").path("MessageId").asString(null);
        return StringUtils.defaultIfBlank(messageId, defaultId);
    }

    private String buildUrl(Agent agent, Message.AdditionalData inboundAdditionalData) {
        String path = Message.AdditionalData.deserializeTraceMessageProperties(inboundAdditionalData.getSerializedTraceMessageProperties()).stream()
            .filter(property -> CAMEL_HTTP_URI.equalsIgnoreCase(property.getName()))
            .map(AbstractMessageProperty::getValue)
            .filter(StringUtils::isNotBlank)
            .findFirst()
            .orElseThrow(() -> new ApplicationException("The address the message was recorded at is unknown (no " + CAMEL_HTTP_URI + " header traced)"));
        if (StringUtils.startsWithIgnoreCase(path, "http://") || StringUtils.startsWithIgnoreCase(path, "https://")) {
            return path;
        }
        String host = agent.getDeserializedAdditionalData().getMessageProcessingHost();
        return Agent.buildUrl(agent.getProtocol(), host, agent.getPort()) + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * Returns null when the answer equals the recorded outbound message of the same group (or when
     * there is none to compare with), else a description of the difference.
     */
    private String compareWithRecordedOutput(TestRun testRun, Message inboundMessage, String answer, boolean batchMode) {
        if (inboundMessage.getGroupId() == null) {
            return null;
        }
        List<Message> expectedMessages = messageDao.searchByCriteria(MessageSearchCriteria.hiddenBuilder()
            .organizationId(testRun.getOrganizationId())
            .testCaseIds(Collections.singletonList(testRun.getTestCaseId()))
            .groupIds(Collections.singletonList(inboundMessage.getGroupId()))
            .direction(Direction.OUTBOUND)
            .build(), batchMode);
        Message expected = expectedMessages.stream().filter(message -> message.getPayloadId() != null).findFirst().orElse(null);
        if (expected == null) {
            return null;
        }
        BlobStoreEntry expectedPayload = blobStoreEntryDao.getDecompressedEntry(expected.getPayloadId(), testRun.getOrganizationId());
        byte[] expectedBytes = expectedPayload != null && expectedPayload.getPayload() != null ? expectedPayload.getPayload() : new byte[0];
        byte[] answerBytes = Objects.toString(answer, "").getBytes(StandardCharsets.UTF_8);
        try {
            DiffReport diffReport = diffHelper.compareAndBuildReport(expectedBytes, answerBytes, expected.getMessageType());
            return diffReport.isDiffExists()
                ? String.format("The answer differs from the recorded outbound message %s", expected.getId()) : null;
        } catch (Exception ex) {
            return String.format("The answer can't be compared with the recorded outbound message %s: %s", expected.getId(), ex.getMessage());
        }
    }
}
