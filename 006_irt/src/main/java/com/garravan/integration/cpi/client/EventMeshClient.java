package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Client for Event Mesh queues and topics of the tenant; registered as a bean, its requests go through the shared CPI helpers.
 */
public class EventMeshClient extends AbstractCpiClient {

    public EventMeshClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }
}
