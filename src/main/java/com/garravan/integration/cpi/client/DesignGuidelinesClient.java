package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Client for the design guideline checks of integration flows; registered as a bean, its requests go through the shared CPI helpers.
 */
public class DesignGuidelinesClient extends AbstractCpiClient {

    public DesignGuidelinesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }
}
