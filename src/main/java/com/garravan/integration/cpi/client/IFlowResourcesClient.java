package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Client for the resources of integration flows; registered as a bean, its requests go through the shared CPI helpers.
 */
public class IFlowResourcesClient extends AbstractCpiClient {

    public IFlowResourcesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }
}
