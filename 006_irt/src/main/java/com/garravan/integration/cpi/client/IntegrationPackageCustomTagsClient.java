package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;

import java.util.Map;

/**
 * The custom tag values of integration packages (/api/v1/IntegrationPackages('id')/CustomTags).
 */
public class IntegrationPackageCustomTagsClient extends AbstractCpiClient {

    public IntegrationPackageCustomTagsClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public void updateCustomTags(RequestContext requestContext, String packageTechnicalName, String tagName, String value) {
        executePut(requestContext, String.format("%s/IntegrationPackages('%s')/$links/CustomTags('%s')", API, encode(packageTechnicalName), encode(tagName)),
            Map.of("Value", value == null ? "" : value));
    }
}
