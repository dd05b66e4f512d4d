package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Client for the resources of message mappings (superseded by ArtifactResourcesClient); registered as a bean, its requests go through the shared CPI helpers.
 */
public class CpiMessageMappingResourcesClient extends AbstractCpiClient {

    public CpiMessageMappingResourcesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }
}
