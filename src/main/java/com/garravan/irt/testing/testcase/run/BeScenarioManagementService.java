package com.garravan.irt.testing.testcase.run;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.polling.cpi.CpiIFlowAutomaticPollingService.AutomaticMessagePollingRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Switches the receivers of the tested iFlows to the mock endpoint while test runs testing with
 * mock data are running, answers the mock endpoint from the recorded messages and switches the
 * receivers back afterwards. The receiver of a send step whose address is an externalized
 * parameter ({{name}}) gets the parameter value of the setting irt.testing.mock-data-url followed by
 * /api/cpi-testing-mock-data/step/{stepId}, through the tenant's configuration API, then the iFlow
 * is deployed; the former values are kept until the rollback.
 */
@Slf4j
@Service("beScenarioManagementService")
@RequiredArgsConstructor
public class BeScenarioManagementService {

    private static final Pattern PARAMETER_REFERENCE = Pattern.compile("\\{\\{([^}]+)}}");

    private final Map<String, List<TestRun>> agentIdToMockDataTestRuns = new ConcurrentHashMap<>();
    /**
     * Agent id to iFlow technical name to the former values of its substituted receiver parameters.
     */
    private final Map<String, Map<String, List<CpiExternalConfiguration>>> agentIdToFormerConfigurations = new ConcurrentHashMap<>();
    /**
     * Correlation id of a message sent for a mock-data test run to its test run and inbound message.
     */
    private final Map<String, SentMessage> correlationIdToSentMessage = new ConcurrentHashMap<>();

    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final TrackedObjectDao trackedObjectDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final Environment environment;

    /**
     * Points the receivers of the send steps of the iFlows the mock-data test runs of the system test
     * at the mock endpoint and deploys those iFlows.
     */
    public void substituteBeReceiverChannelsIfNecessary(@Header("agentId") String agentId, @Body List<TestRun> testRuns) {
        agentIdToMockDataTestRuns.computeIfAbsent(agentId, key -> new ArrayList<>()).addAll(testRuns);
        String organizationId = testRuns.getFirst().getOrganizationId();
        RequestContext requestContext = requestContextCreationService.createRequestContext(agentDao.getByIdAndOrganizationId(agentId, organizationId));
        Map<String, List<CpiExternalConfiguration>> formerConfigurations = agentIdToFormerConfigurations.computeIfAbsent(agentId, key -> new ConcurrentHashMap<>());
        List<IntegrationObject> testObjects = integrationObjectSearchService.searchByCriteria(IntegrationObjectSearchCriteria.builder(organizationId)
            .integrationObjectIds(testRuns.stream().map(TestRun::getTestObjectId).distinct().toList()).initObjectData(true).build());
        for (IntegrationObject testObject : testObjects) {
            String iFlowName = testObject.getCpiIntegrationObjectData() != null ? testObject.getCpiIntegrationObjectData().getTechnicalName() : null;
            if (iFlowName == null || formerConfigurations.containsKey(iFlowName)) {
                continue;
            }
            TrackedObject iFlow = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(organizationId).agentId(agentId)
                .objectTypes(List.of(TrackedObjectType.CPI_IFLOW)).objectNames(List.of(iFlowName)).useAliveActualVersion().build(), false)
                .stream().findFirst().orElseThrow(() -> new ApplicationException(String.format("IFlow %s of system %s is not synchronized", iFlowName, agentId)));
            Map<String, String> parameters = new ConcurrentHashMap<>();
            cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(requestContext, iFlowName)
                .forEach(configuration -> parameters.put(configuration.parameterKey(), Objects.toString(configuration.parameterValue(), "")));
            List<CpiExternalConfiguration> former = new ArrayList<>();
            List<CpiExternalConfiguration> mocked = new ArrayList<>();
            for (ReceiverMetadata receiver : iFlow.getDeserializedAdditionalData().getReceiverMetadataList()) {
                Matcher parameter = PARAMETER_REFERENCE.matcher(Objects.toString(receiver.getUrl(), ""));
                if (iFlow.getDeserializedAdditionalData().getSendStepIds().contains(receiver.getStepId()) && parameter.matches()
                    && parameters.containsKey(parameter.group(1))) {
                    former.add(new CpiExternalConfiguration(parameter.group(1), parameters.get(parameter.group(1)), null, null));
                    mocked.add(new CpiExternalConfiguration(parameter.group(1),
                        environment.getProperty("irt.testing.mock-data-url") + "/api/cpi-testing-mock-data/step/" + receiver.getStepId(), null, null));
                } else {
                    log.warn("Receiver {} of step {} of iFlow {} is not switched to mock data: it is not of a send step or its address is no parameter",
                        receiver.getName(), iFlow.getDeserializedAdditionalData().getStepNameByModelStepId(receiver.getStepId()), iFlowName);
                }
            }
            if (!mocked.isEmpty()) {
                formerConfigurations.put(iFlowName, former);
                cpiIntegrationFlowExternalConfigurationsClient.uploadCpiExternalConfiguration(requestContext, iFlowName, mocked);
                cpiIntegrationFlowClient.deployIFlowViaPublicApi(requestContext, iFlowName);
                log.info("Receivers {} of iFlow {} on system {} point at the mock endpoint", former, iFlowName, agentId);
            }
        }
    }

    /**
     * Keeps the test run and inbound message of a message of a mock-data test run sent with the
     * correlation id, for the mock endpoint.
     */
    public void registerSentMessage(String correlationId, TestRun testRun, Message inboundMessage) {
        if (agentIdToMockDataTestRuns.values().stream().flatMap(List::stream).anyMatch(run -> run.getId().equals(testRun.getId()))) {
            correlationIdToSentMessage.put(correlationId, new SentMessage(testRun, inboundMessage.getGroupId()));
        }
    }

    /**
     * The recorded answer of the receiver of the step: the recorded outbound message at the step of
     * the test case being run, of the group of the sent message that carries the correlation id;
     * refused for a correlation id of no such message.
     */
    public BlobStoreEntry getMockAnswer(String stepId, String correlationId) {
        SentMessage sentMessage = correlationId != null ? correlationIdToSentMessage.get(correlationId) : null;
        if (sentMessage == null) {
            throw new ApplicationException(String.format("No message of a test case being run with mock data has the correlation id %s", correlationId));
        }
        TestRun testRun = sentMessage.testRun();
        Message answer = messageDao.searchByCriteria(MessageSearchCriteria.hiddenBuilder().organizationId(testRun.getOrganizationId())
                .testCaseIds(List.of(testRun.getTestCaseId())).direction(Direction.OUTBOUND)
                .groupIds(List.of(sentMessage.groupId())).build(), false)
            .stream().filter(message -> stepId.equals(message.getDeserializedAdditionalData().getModelStepId()) && message.getPayloadId() != null)
            .findFirst().orElseThrow(() -> new ApplicationException(String.format("No recorded answer of step %s for a test case being run with mock data", stepId)));
        return blobStoreEntryDao.getDecompressedEntry(answer.getPayloadId(), testRun.getOrganizationId());
    }

    /**
     * Once the messages of a sending batch are processed, puts back the receivers of the iFlows of
     * each system whose mock-data test runs were in the batch and deploys them again.
     */
    public void rollbackBeReceiverChannelsIfNecessary(@Body AutomaticMessagePollingRequest request) {
        for (String agentId : List.copyOf(agentIdToMockDataTestRuns.keySet())) {
            List<TestRun> testRuns = agentIdToMockDataTestRuns.get(agentId);
            if (testRuns.stream().noneMatch(testRun -> request.getTestRunIds().contains(testRun.getId()))) {
                continue;
            }
            agentIdToMockDataTestRuns.remove(agentId);
            correlationIdToSentMessage.values().removeIf(sentMessage -> testRuns.stream().anyMatch(testRun -> testRun.getId().equals(sentMessage.testRun().getId())));
            Map<String, List<CpiExternalConfiguration>> formerConfigurations = agentIdToFormerConfigurations.remove(agentId);
            if (formerConfigurations == null || formerConfigurations.isEmpty()) {
                continue;
            }
            RequestContext requestContext = requestContextCreationService.createRequestContext(
                agentDao.getByIdAndOrganizationId(agentId, testRuns.getFirst().getOrganizationId()));
            formerConfigurations.forEach((iFlowName, configurations) -> {
                cpiIntegrationFlowExternalConfigurationsClient.uploadCpiExternalConfiguration(requestContext, iFlowName, configurations);
                cpiIntegrationFlowClient.deployIFlowViaPublicApi(requestContext, iFlowName);
                log.info("Receivers {} of iFlow {} on system {} are put back", configurations, iFlowName, agentId);
            });
        }
    }

    /**
     * A message sent for a mock-data test run: the run and the group of its inbound message.
     */
    private record SentMessage(TestRun testRun, String groupId) {
    }
}
