package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Client for the runtime infrastructure (nodes, runtime locations) of the tenant; registered as a bean, its requests go through the shared CPI helpers.
 */
public class InfrastructureClient extends AbstractCpiClient {

    public InfrastructureClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }
}
