package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Client for the tenant configuration settings (/api/v1/TenantConfigurations); registered as a bean, its requests go through the shared CPI helpers.
 */
public class ConfigurationsClient extends AbstractCpiClient {

    public ConfigurationsClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }
}
