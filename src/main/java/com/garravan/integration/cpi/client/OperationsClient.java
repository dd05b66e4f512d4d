package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Client for the operations of the tenant (locks, log levels); registered as a bean, its requests go through the shared CPI helpers.
 */
public class OperationsClient extends AbstractCpiClient {

    public OperationsClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }
}
