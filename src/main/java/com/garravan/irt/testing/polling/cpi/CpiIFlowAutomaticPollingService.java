package com.garravan.irt.testing.polling.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestMessageGroupData;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.testing.polling.pi.PiAutomaticPollingService;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;
import com.garravan.irt.testing.testsuite.run.TestingTemplateRunService;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Automatic polling of the CPI message processing logs of sent test messages. A polling request
 * is registered per sending batch; once every message of it has been processed, the message
 * processing logs of its test runs are polled by correlation id and the runs are finished (with
 * their test suite run once all of its test runs ended).
 */
@Slf4j
@Service("cpiIFlowAutomaticPollingService")
public class CpiIFlowAutomaticPollingService {

    private static final String COMPLETED_STATUS = "COMPLETED";

    private final Map<String, AutomaticMessagePollingRequest> requests = new ConcurrentHashMap<>();

    private final TestRunMapper testRunMapper;
    private final TestRunDao testRunDao;
    private final MessageRunDao messageRunDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final CommonMessageAdapter commonMessageAdapter;
    private final PolledTestRunResultService polledTestRunResultService;
    private final PiAutomaticPollingService piAutomaticPollingService;
    private final TestingTemplateRunService testingTemplateRunService;
    private final int pollingAttempts;
    private final long pollingDelaySeconds;

    public CpiIFlowAutomaticPollingService(
        TestRunMapper testRunMapper,
        TestRunDao testRunDao,
        MessageRunDao messageRunDao,
        IntegrationObjectDao integrationObjectDao,
        AgentDao agentDao,
        RequestContextCreationService requestContextCreationService,
        @Qualifier("commonMessageAdapter") CommonMessageAdapter commonMessageAdapter,
        PolledTestRunResultService polledTestRunResultService,
        PiAutomaticPollingService piAutomaticPollingService,
        TestingTemplateRunService testingTemplateRunService,
        @Value("${irt.testing.cpi.automatic-polling-attempts:10}") int pollingAttempts,
        @Value("${irt.testing.cpi.automatic-polling-delay-seconds:5}") long pollingDelaySeconds
    ) {
        this.testRunMapper = testRunMapper;
        this.testRunDao = testRunDao;
        this.messageRunDao = messageRunDao;
        this.integrationObjectDao = integrationObjectDao;
        this.agentDao = agentDao;
        this.requestContextCreationService = requestContextCreationService;
        this.commonMessageAdapter = commonMessageAdapter;
        this.polledTestRunResultService = polledTestRunResultService;
        this.piAutomaticPollingService = piAutomaticPollingService;
        this.testingTemplateRunService = testingTemplateRunService;
        this.pollingAttempts = pollingAttempts;
        this.pollingDelaySeconds = pollingDelaySeconds;
    }

    public String registerNewAutomaticMessagePollingRequest(@Header("organizationId") String organizationId) {
        AutomaticMessagePollingRequest request = new AutomaticMessagePollingRequest(UUID.randomUUID().toString(), organizationId);
        requests.put(request.getId(), request);
        return request.getId();
    }

    /**
     * Adds the messages about to be sent to the request and marks them with its id.
     */
    public void updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData(
        @Header("automaticMessagePollingRequestId") String requestId,
        @Header("testMessageGroupDataList") List<TestMessageGroupData> testMessageGroupDataList,
        @Header("disableAutomaticPolling") Boolean disableAutomaticPolling
    ) {
        AutomaticMessagePollingRequest request = requests.get(requestId);
        if (request == null || CollectionUtils.isEmpty(testMessageGroupDataList)) {
            return;
        }
        for (TestMessageGroupData data : testMessageGroupDataList) {
            data.setAutomaticMessagePollingRequestId(requestId);
            data.setDisableAutomaticPolling(Boolean.TRUE.equals(disableAutomaticPolling));
            request.getTestRunIds().add(data.getTestRunId());
            request.getPendingMessageKeys().add(key(data.getTestRunId(), data.getInboundMessageId()));
        }
    }

    public void deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest(@Header("automaticMessagePollingRequestId") String requestId,
                                                                         @Header("testRunIds") List<String> testRunIds) {
        AutomaticMessagePollingRequest request = requests.get(requestId);
        if (request == null || testRunIds == null) {
            return;
        }
        request.getTestRunIds().removeAll(testRunIds);
        request.getPendingMessageKeys().removeIf(messageKey -> testRunIds.contains(StringUtils.substringBefore(messageKey, "|")));
    }

    /**
     * True when no message of the request is waiting to be processed, so no sent message will
     * ever complete it.
     */
    public boolean checkAutomaticMessagePollingRequestDeletionConditions(@Header("automaticMessagePollingRequestId") String requestId) {
        AutomaticMessagePollingRequest request = requests.get(requestId);
        return request != null && request.getPendingMessageKeys().isEmpty();
    }

    public void deleteAutomaticMessagePollingRequest(@Header("automaticMessagePollingRequestId") String requestId) {
        if (requestId != null) {
            requests.remove(requestId);
        }
    }

    /**
     * Marks the message processed; returns the request when it was the last one, else null.
     */
    public AutomaticMessagePollingRequest processingSentMessage(@Header("automaticMessagePollingRequestId") String requestId,
                                                                @Header("testRunId") String testRunId,
                                                                @Header("inboundMessageId") String inboundMessageId) {
        AutomaticMessagePollingRequest request = requestId != null ? requests.get(requestId) : null;
        if (request == null) {
            return null;
        }
        synchronized (request) {
            boolean removed = request.getPendingMessageKeys().remove(key(testRunId, inboundMessageId));
            return removed && request.getPendingMessageKeys().isEmpty() ? request : null;
        }
    }

    /**
     * Polls the message processing logs of the sent messages of every test run of the request
     * until all are found or the attempts run out, then finishes the runs.
     */
    public void pollMessages(@Body AutomaticMessagePollingRequest request) throws InterruptedException {
        for (String testRunId : request.getTestRunIds()) {
            pollTestRun(testRunId);
        }
    }

    /**
     * Polls the message processing logs of the sent messages of one test run on its test system
     * (a PI/PO test system: its adapter messages, by PiAutomaticPollingService) and finishes the
     * run; false when the run or its test system is not found.
     */
    public boolean pollTestRun(String testRunId) throws InterruptedException {
        TestRun testRun = testRunMapper.getById(testRunId);
        if (testRun == null) {
            return false;
        }
        IntegrationObject testObject = integrationObjectDao.selectIntegrationObjectByIdAndOrganizationId(testRun.getTestObjectId(), testRun.getOrganizationId());
        Agent agent = testObject != null ? agentDao.getByIdAndOrganizationId(testObject.getAgentId(), testRun.getOrganizationId()) : null;
        if (agent == null) {
            log.warn("Test system of test run {} is not found, polling skipped", testRunId);
            return false;
        }
        if (agent.getPlatform() == Platform.PRO) {
            piAutomaticPollingService.pollTestRun(testRun, testObject, agent);
        } else {
            pollTestRun(testRun, requestContextCreationService.createRequestContext(agent));
        }
        if (testRun.getTestingTemplateRunId() != null) {
            testingTemplateRunService.finishTestingTemplateRunIfTestRunsEnded(testRun.getTestingTemplateRunId(), testRun.getOrganizationId());
        }
        return true;
    }

    private void pollTestRun(TestRun testRun, RequestContext requestContext) throws InterruptedException {
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(
                new MessageRunSearchCriteria(testRun.getOrganizationId(), null, null, null, Collections.singletonList(testRun.getId())), false);
        List<MessageRun> sentRuns = messageRuns.stream()
            .filter(run -> run.getRunStatus() == MessageRunStatus.SENT && StringUtils.isNotBlank(run.getDeserializedAdditionalData().getCorrelationId()))
            .toList();
        Set<String> received = ConcurrentHashMap.newKeySet();
        int failed = 0;
        for (int attempt = 0; attempt < pollingAttempts && received.size() < sentRuns.size(); attempt++) {
            if (attempt > 0) {
                TimeUnit.SECONDS.sleep(pollingDelaySeconds);
            }
            for (MessageRun run : sentRuns) {
                if (received.contains(run.getId())) {
                    continue;
                }
                Optional<MessageProcessingLog> mpl = commonMessageAdapter.getFirstProcessedMessageProcessingLogByCorrelationId(
                    requestContext, run.getDeserializedAdditionalData().getCorrelationId());
                if (mpl.isPresent()) {
                    received.add(run.getId());
                    String difference = polledTestRunResultService.storeResults(testRun, run, mpl.get(), requestContext);
                    String errorMessage = !COMPLETED_STATUS.equalsIgnoreCase(mpl.get().getStatus())
                        ? String.format("Message processing log %s ended with status %s", mpl.get().getMessageGuid(), mpl.get().getStatus()) : difference;
                    if (errorMessage != null) {
                        failed += StringUtils.isBlank(run.getErrorMessage()) ? 1 : 0;
                        run.setErrorMessage(errorMessage);
                        messageRunDao.update(run, false);
                    }
                }
            }
        }
        // The counters are read again: the sending may have changed them during the waits.
        testRun = testRunMapper.getById(testRun.getId());
        testRun.setReceivedMessagesCount(received.size());
        testRun.setNotReceivedMessagesCount(sentRuns.size() - received.size());
        testRun.setFailedMessagesCount(testRun.getFailedMessagesCount() + failed);
        testRun.setSuccessfulMessagesCount(Math.max(0, testRun.getSuccessfulMessagesCount() - failed));
        // A run with messages whose sending failed stays unfinished, so that they can be resent.
        testRun.setStatus(messageRuns.stream().anyMatch(run -> run.getRunStatus() == MessageRunStatus.SENT_WITH_ERROR)
            ? TestRunStatus.UNFINISHED : TestRunStatus.FINISHED);
        testRunDao.update(testRun, false);
    }

    private static String key(String testRunId, String inboundMessageId) {
        return testRunId + "|" + inboundMessageId;
    }

    /**
     * The test runs of one sending batch and the messages of it still to be processed.
     */
    @Getter
    @ToString
    public static class AutomaticMessagePollingRequest implements Serializable {
        private final String id;
        private final String organizationId;
        private final Set<String> testRunIds = ConcurrentHashMap.newKeySet();
        private final Set<String> pendingMessageKeys = ConcurrentHashMap.newKeySet();

        AutomaticMessagePollingRequest(String id, String organizationId) {
            this.id = id;
            this.organizationId = organizationId;
        }
    }
}
