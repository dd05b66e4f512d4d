package com.garravan.irt.testing.polling.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.scenario.ProPollingOptions;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.testing.polling.cpi.PolledTestRunResultService;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Automatic polling of the sent test messages of a PI/PO test run in the adapter message monitor
 * of its test system: each message is looked up by the message id the SOAP adapter answered, as
 * the test object's polling options say (seconds between two polls, message ids per poll); once it
 * is processed, the messages it was delivered to receivers with (of the interfaces the test object
 * polls, all when it names none) are stored as results and compared, and the run is finished
 * (unfinished while a message's sending failed, so that it can be resent).
 */
@Service
public class PiAutomaticPollingService {

    private static final String SUCCESS_STATUS = "success";
    private static final Set<String> FINAL_STATUSES = Set.of(SUCCESS_STATUS, "systemError", "canceled");
    private static final String RECEIVER_DIRECTION = "INBOUND";
    /**
     * Log version of a message to a receiver after its mapping.
     */
    private static final String AFTER_MAPPING_VERSION = "AM";

    private final TestRunMapper testRunMapper;
    private final TestRunDao testRunDao;
    private final MessageRunDao messageRunDao;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final PolledTestRunResultService polledTestRunResultService;
    private final int pollingAttempts;

    public PiAutomaticPollingService(
        TestRunMapper testRunMapper,
        TestRunDao testRunDao,
        MessageRunDao messageRunDao,
        AdapterMessageMonitorClient adapterMessageMonitorClient,
        PolledTestRunResultService polledTestRunResultService,
        @Value("${irt.testing.pi.automatic-polling-attempts:10}") int pollingAttempts
    ) {
        this.testRunMapper = testRunMapper;
        this.testRunDao = testRunDao;
        this.messageRunDao = messageRunDao;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.polledTestRunResultService = polledTestRunResultService;
        this.pollingAttempts = pollingAttempts;
    }

    /**
     * Polls the sent messages of the test run on its PI/PO test system until all are processed
     * or the attempts run out, then finishes the run.
     */
    public void pollTestRun(TestRun testRun, IntegrationObject testObject, Agent agent) throws InterruptedException {
        ProIntegrationObjectData.AdditionalData scenario = testObject.getObjectData() instanceof ProIntegrationObjectData objectData
            ? objectData.getDeserializedAdditionalData() : new ProIntegrationObjectData.AdditionalData();
        ProPollingOptions pollingOptions = scenario.getPollingOptions();
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        Map<String, MessageRun> pendingRuns = new LinkedHashMap<>();
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(
                new MessageRunSearchCriteria(testRun.getOrganizationId(), null, null, null, Collections.singletonList(testRun.getId())), false);
        messageRuns.stream()
            .filter(run -> run.getRunStatus() == MessageRunStatus.SENT && StringUtils.isNotBlank(run.getDeserializedAdditionalData().getCorrelationId()))
            .forEach(run -> pendingRuns.put(run.getDeserializedAdditionalData().getCorrelationId(), run));
        int sent = pendingRuns.size();
        int failed = 0;
        for (int attempt = 0; attempt < pollingAttempts && !pendingRuns.isEmpty(); attempt++) {
            if (attempt > 0) {
                TimeUnit.SECONDS.sleep(pollingOptions.getPollingIntervalInSeconds());
            }
            for (List<String> messageIds : ListUtils.partition(new ArrayList<>(pendingRuns.keySet()), Math.max(1, pollingOptions.getMaxMessagesPerPolling()))) {
                Map<String, List<AdapterFrameworkData>> messagesById = new LinkedHashMap<>();
                for (AdapterFrameworkData message : listOf(adapterMessageMonitorClient.getMessagesByIDs(connectionProperties, messageIds))) {
                    messagesById.computeIfAbsent(value(message.getMessageID()), key -> new ArrayList<>()).add(message);
                }
                for (String messageId : messageIds) {
                    List<AdapterFrameworkData> messages = messagesById.getOrDefault(messageId, List.of());
                    AdapterFrameworkData sentMessage = messages.stream()
                        .filter(message -> !RECEIVER_DIRECTION.equals(value(message.getDirection()))).findFirst().orElse(null);
                    if (sentMessage == null || !FINAL_STATUSES.contains(value(sentMessage.getStatus()))) {
                        continue;
                    }
                    MessageRun run = pendingRuns.remove(messageId);
                    String difference = polledTestRunResultService.storeResults(testRun, run, messageId, new Date(),
                        receivedPayloads(connectionProperties, messages, scenario.getMessageInterfacesWhichShouldBePolled()));
                    String errorMessage = !SUCCESS_STATUS.equals(value(sentMessage.getStatus()))
                        ? String.format("Message %s ended with status %s", messageId, value(sentMessage.getStatus())) : difference;
                    if (errorMessage != null) {
                        failed += StringUtils.isBlank(run.getErrorMessage()) ? 1 : 0;
                        run.setErrorMessage(errorMessage);
                        messageRunDao.update(run, false);
                    }
                }
            }
        }
        // The counters are read again: the sending may have changed them during the waits.
        TestRun finishedRun = testRunMapper.getById(testRun.getId());
        finishedRun.setReceivedMessagesCount(sent - pendingRuns.size());
        finishedRun.setNotReceivedMessagesCount(pendingRuns.size());
        finishedRun.setFailedMessagesCount(finishedRun.getFailedMessagesCount() + failed);
        finishedRun.setSuccessfulMessagesCount(Math.max(0, finishedRun.getSuccessfulMessagesCount() - failed));
        // A run with messages whose sending failed stays unfinished, so that they can be resent.
        finishedRun.setStatus(messageRuns.stream().anyMatch(run -> run.getRunStatus() == MessageRunStatus.SENT_WITH_ERROR)
            ? TestRunStatus.UNFINISHED : TestRunStatus.FINISHED);
        testRunDao.update(finishedRun, false);
    }

    /**
     * The payloads of the messages to receivers, logged after mapping, of the polled interfaces.
     */
    private List<byte[]> receivedPayloads(ConnectionProperties connectionProperties, List<AdapterFrameworkData> messages, Set<String> polledInterfaces) {
        return messages.stream()
            .filter(message -> RECEIVER_DIRECTION.equals(value(message.getDirection())))
            .filter(message -> CollectionUtils.isEmpty(polledInterfaces) || polledInterfaces.contains(value(message.getInterfaceName())))
            .map(message -> adapterMessageMonitorClient.getLoggedMessageBytes(connectionProperties, value(message.getMessageKey()), AFTER_MAPPING_VERSION).getResponse())
            .filter(Objects::nonNull)
            .toList();
    }

    private static List<AdapterFrameworkData> listOf(MessageSearchReturnValue searchResult) {
        return searchResult.getList() != null && searchResult.getList().getValue() != null
            && searchResult.getList().getValue().getAdapterFrameworkData() != null
            ? searchResult.getList().getValue().getAdapterFrameworkData() : List.of();
    }

    private static String value(JAXBElement<String> element) {
        return element != null ? element.getValue() : null;
    }
}
