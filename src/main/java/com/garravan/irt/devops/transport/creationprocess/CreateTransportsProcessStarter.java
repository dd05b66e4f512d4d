package com.garravan.irt.devops.transport.creationprocess;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Starts a start-transports process: registers it (with the licence checks of
 * {@link StartTransportsProcessor}) and hands each transport to the transport creation route.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CreateTransportsProcessStarter implements CreateTransportsProcessApi {

    private final ProducerTemplate producerTemplate;
    private final HazelcastInstance hazelcastInstance;
    private final StartTransportsProcessor startTransportsProcessor;

    @Override
    public String createTransports(List<CreateTransportRequest> createTransportRequests,
                                   String organizationId,
                                   String currentUserName,
                                   String currentUserEmail) {
        String requestId = UUID.randomUUID().toString();
        StartTransportsRequest startTransportsRequest = new StartTransportsRequest();
        startTransportsRequest.setCurrentUserName(currentUserName);
        startTransportsRequest.setCurrentUserEmail(currentUserEmail);
        List<CreateTransportRequest> requests = new ArrayList<>(createTransportRequests);
        requests.forEach(createTransportRequest -> {
            if (createTransportRequest.getRequestId() == null) {
                createTransportRequest.setRequestId(UUID.randomUUID().toString());
            }
        });
        startTransportsRequest.setCreateTransportRequests(requests);

        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", organizationId);
        headers.put("currentUserName", currentUserName);
        headers.put("currentUserEmail", currentUserEmail);
        // Synchronous up to the registration and licence checks, so a refused licence reaches the
        // caller; the transports themselves are created on the creation queue.
        try {
            producerTemplate.requestBodyAndHeaders(StartTransportsRouter.START_TRANSPORTS_ENDPOINT, startTransportsRequest, headers);
        } catch (CamelExecutionException ex) {
            // the refusal itself reaches the caller, and the tickets go back to development
            startTransportsProcessor.rollbackTransportsAndTickets(requestId, ex.getCause().getMessage());
            throw ex.getCause() instanceof RuntimeException cause ? cause : ex;
        }
        log.debug("Start transports process {} registered with {} transports", requestId, requests.size());
        return requestId;
    }

    @Override
    public StartTransportsResult getProcessResult(String requestId, String organizationId) {
        StartTransportsResult startTransportsResult = hazelcastInstance
            .<String, StartTransportsResult>getMap(StartTransportsRouter.START_TRANSPORTS_RESULT_MAP)
            .get(requestId);
        if (startTransportsResult == null || !organizationId.equals(startTransportsResult.getOrganizationId())) {
            throw new ObjectNotFoundException(String.format("Couldn't find start transports process with requestId %s", requestId));
        }
        return startTransportsResult;
    }
}
