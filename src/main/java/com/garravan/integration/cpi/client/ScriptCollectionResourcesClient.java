package com.garravan.integration.cpi.client;

import com.garravan.integration.common.factory.HttpClientsFactory;

/**
 * Client for the resources of script collections (superseded by ArtifactResourcesClient); registered as a bean, its requests go through the shared CPI helpers.
 */
public class ScriptCollectionResourcesClient extends AbstractCpiClient {

    public ScriptCollectionResourcesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }
}
