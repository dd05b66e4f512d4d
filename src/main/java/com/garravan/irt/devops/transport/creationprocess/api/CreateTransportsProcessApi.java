package com.garravan.irt.devops.transport.creationprocess.api;

import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;

import java.util.List;

/**
 * Starts the asynchronous creation of transports for tickets and reports its result.
 */
public interface CreateTransportsProcessApi {

    /**
     * Returns the id of the start-transports process, to poll with {@link #getProcessResult}.
     */
    String createTransports(List<CreateTransportRequest> createTransportRequests,
                            String organizationId,
                            String currentUserName,
                            String currentUserEmail);

    /**
     * Throws when no process of the organization has this id.
     */
    StartTransportsResult getProcessResult(String requestId, String organizationId);
}
