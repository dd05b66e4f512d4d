package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.tags.CustomTag;

import java.util.List;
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

    /**
     * The custom tags of a package with their values (GET IntegrationPackages('id')/CustomTags).
     */
    public List<CustomTag> getCustomTags(RequestContext requestContext, String packageTechnicalName) {
        return readODataResults(
            executeGet(requestContext, String.format("%s/IntegrationPackages('%s')/CustomTags", API, encode(packageTechnicalName))),
            node -> new CustomTag(text(node, "Name"), text(node, "Value"))
        );
    }
}
