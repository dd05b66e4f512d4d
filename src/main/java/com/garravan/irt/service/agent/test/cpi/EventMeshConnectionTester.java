/*
 * Tests Event Mesh end to end for an agent with a round trip. It creates a fixed test queue,
 * publishes a known body to it, then peeks the queue until that body appears or a 500 ms budget
 * runs out. The steps must run in that order, because the peek can only find a message that was
 * published to the created queue. A miss is turned into an exception so that it takes the same
 * failure path as any other error. The finally block deletes the queue and marks the entry
 * finished.
 */
package com.garravan.irt.service.agent.test.cpi;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.monitoring.eventmesh.infrastructure.listener.EventMeshBrowser;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.rest.publicapi.v1.dto.eventMesh.EventMeshBrowseResponseV1;
import com.garravan.irt.testing.eventmesh.application.EventMeshCrudService;
import com.garravan.irt.testing.eventmesh.application.exception.EventMeshException;
import com.garravan.irt.testing.eventmesh.infrastructure.publisher.EventMeshPublisher;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class EventMeshConnectionTester {

    /**
     * The queue name is fixed, so every agent's test uses the same name; the queue is created at
     * the start of each test and deleted at its end.
     */
    private static final String QUEUE_NAME = "GarravanTestConnection";
    private static final String TEST_MESSAGE_BODY = "testMessage";
    /**
     * Time budget in milliseconds that waitForTestMessage keeps polling for.
     */
    private static final long RETRY_THRESHOLD = 500L;

    private final EventMeshCrudService eventMeshCrudService;
    private final EventMeshBrowser eventMeshBrowser;
    private final EventMeshPublisher eventMeshPublisher;

    public void testEventMeshConnections(TestConfigurationResultV1.Test testEntry, Agent agent) {
        log.debug("#testEventMeshConnections: testEntry={}, agent={}", testEntry, agent.getSystemId());

        try {
            eventMeshCrudService.createQueue(QUEUE_NAME, agent);

            //send msg to registered queue with test msg
            eventMeshPublisher.sendMessageToQueue(QUEUE_NAME, TEST_MESSAGE_BODY, agent.getSystemId(), null, false, agent.getOrganizationId());

            //poll msgs validate test msg to be present
            boolean messageFound = waitForTestMessage(agent);
            if (!messageFound) {
                // For agent system id X the message reads "Subscriber failed to match testMessage
                // for agent X", and the catch prefixes it with "Event Mesh connection failed: ".
                throw new EventMeshException(String.format("Subscriber failed to match %s for agent %s", TEST_MESSAGE_BODY, agent.getSystemId()));
            }

            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        } catch (Exception e) {
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setErrorMsg(String.format("Event Mesh connection failed: %s", e.getMessage()));
            log.debug("Agent {} Configuration Test. Event Mesh connection failed.", agent, e);
        } finally {
            //delete the test queue
            eventMeshCrudService.deleteQueue(QUEUE_NAME, agent);
            testEntry.setFinished(true);
        }
    }

    /**
     * Returns true as soon as any non-null peeked message has exactly the test body. It peeks
     * again and again with no pause until 500 ms have passed since the first peek, then returns
     * false; the first peek always runs because the elapsed time starts near zero.
     */
    private boolean waitForTestMessage(Agent agent) {
        long startTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - startTime < RETRY_THRESHOLD) {
            EventMeshBrowseResponseV1 peekMessagesResponse = eventMeshBrowser.peekMessages(QUEUE_NAME, agent.getId(), agent.getOrganizationId());

            boolean messageFound = peekMessagesResponse.getEventMeshMessages()
                    .stream()
                    .filter(Objects::nonNull)
                    .anyMatch(message -> TEST_MESSAGE_BODY.equals(message.getStringBody()));

            if (messageFound) return true;
        }

        return false;
    }

    public record EventMeshTestConnection(TestConfigurationResultV1.Test testEntry, Agent agent) {
    }
}
