package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.tags.CustomTagsConfiguration;

import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;

/**
 * The custom tags defined on the tenant (/api/v1/CustomTagConfigurations).
 */
public class CustomTagsConfigurationClient extends AbstractCpiClient {

    public CustomTagsConfigurationClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<CustomTagsConfiguration> getCustomTagsConfiguration(RequestContext requestContext) {
        String body = executeGet(requestContext, API + "/CustomTagConfigurations('CustomTags')/$value", 
            com.garravan.integration.common.entity.ApiResponseFormat.ANY, value -> value);
        JsonNode tags = readJson(body).path("customTagsConfiguration");
        return tags.values().stream()
            .map(tag -> CustomTagsConfiguration.builder().tagName(text(tag, "tagName")).isMandatory(tag.path("isMandatory").asBoolean()).build())
            .toList();
    }

    /**
     * Replaces the tag definitions of the tenant with the given ones.
     */
    public void createCustomTagsConfiguration(RequestContext requestContext, List<CustomTagsConfiguration> customTagsConfiguration) {
        String content = JSON_MAPPER.writeValueAsString(Map.of("customTagsConfiguration", customTagsConfiguration.stream()
            .map(tag -> Map.of("tagName", tag.getTagName(), "isMandatory", tag.isMandatory()))
            .toList()));
        executePost(requestContext, API + "/CustomTagConfigurations", Map.of("CustomTagsConfigurationContent", base64(content.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
    }
}
