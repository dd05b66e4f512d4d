package com.garravan.integration.tpm.client;

import com.garravan.integration.common.client.BaseClient;
import com.garravan.integration.common.entity.ApiResponseFormat;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObjectVersion;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.Parameter;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.enumtypes.CloudTpmObjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import tools.jackson.databind.JsonNode;

/**
 * What the Cloud TPM / Integration Advisor clients share: the REST API of the Trading Partner
 * Management tenant (paths under /api/1.0), JSON in and out.
 */
public abstract class TpmBaseClient extends BaseClient {

    protected TpmBaseClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    /**
     * Sends a modifying request; a byte[] body goes as octet stream, anything else as JSON.
     */
    protected String send(RequestContext requestContext, HttpMethod method, String path, Object body) {
        MediaType contentType = body instanceof byte[] ? MediaType.APPLICATION_OCTET_STREAM : MediaType.APPLICATION_JSON;
        return execute(requestContext, path, method, body, contentType, ApiResponseFormat.JSON, String.class).getBody();
    }

    /**
     * The id in an answer: an "id"/"taskId"/"objectId" field, or the plain text.
     */
    protected static String readId(String body) {
        if (StringUtils.isBlank(body)) {
            return null;
        }
        if (!StringUtils.startsWith(body.trim(), "{")) {
            return StringUtils.strip(body.trim(), "\"");
        }
        JsonNode node = readJson(body);
        for (String field : new String[] {"id", "taskId", "objectId", "Id"}) {
            if (text(node, field) != null) {
                return text(node, field);
            }
        }
        return null;
    }

    protected static String encodePath(String value) {
        return encode(value);
    }

    /**
     * The objects of a list answer, each typed with the given kind and carrying its own JSON as
     * payload.
     */
    protected static <T extends TpmObjectMetadata> List<T> convertTpmObjects(String body, Class<T> type, CloudTpmObjectType objectType) {
        JsonNode root = readJson(body);
        JsonNode items = root.isArray() ? root : root.has("value") ? root.path("value") : root.has("results") ? root.path("results") : null;
        List<T> objects = new ArrayList<>();
        for (JsonNode node : items != null ? items.values() : List.of(root)) {
            T object = JSON_MAPPER.convertValue(node, type);
            object.setTpmObjectType(objectType);
            object.setPayload(node.toString());
            objects.add(object);
        }
        return objects;
    }

    /**
     * A profile read aggregated, its details, each system, identifier, parameter and channel and its
     * profile configuration carrying its own JSON of the answer as raw payload.
     */
    protected static AggregatedTpmObject convertAggregated(String body) {
        AggregatedTpmObject aggregated = convert(body, AggregatedTpmObject.class);
        if (aggregated != null) {
            JsonNode answer = readJson(body);
            if (aggregated.getTpmObjectDetails() != null) {
                aggregated.getTpmObjectDetails().setRawPayload(answer.path("tpmObjectDetails").toString());
            }
            if (aggregated.getProfileConfiguration() != null) {
                aggregated.getProfileConfiguration().setRawPayload(answer.path("profileConfiguration").toString());
            }
            setRawPayloads(aggregated.getSystems(), answer.path("systems"), System::setRawPayload);
            setRawPayloads(aggregated.getIdentifiers(), answer.path("identifiers"), Identifier::setRawPayload);
            setRawPayloads(aggregated.getParameters(), answer.path("parameters"), Parameter::setRawPayload);
        }
        if (aggregated != null && aggregated.getSystemIdToChannels() != null) {
            JsonNode channels = readJson(body).path("systemIdToChannels");
            aggregated.getSystemIdToChannels().forEach((systemId, systemChannels) -> {
                for (int index = 0; index < systemChannels.size(); index++) {
                    Channel channel = systemChannels.get(index);
                    channel.setRawPayload(channels.path(systemId).path(index).toString());
                }
            });
        }
        return aggregated;
    }

    /**
     * Gives each part of a list its own JSON of the answer's list as raw payload.
     */
    private static <T> void setRawPayloads(List<T> parts, JsonNode answers, BiConsumer<T, String> setter) {
        for (int index = 0; parts != null && index < parts.size(); index++) {
            setter.accept(parts.get(index), answers.path(index).toString());
        }
    }

    /**
     * The versions of an integration advisory object (MIG or MAG), typed with its kind.
     */
    protected static <T extends IntegrationAdvisoryObjectVersion> List<T> convertVersions(String body, Class<T> type, CloudTpmObjectType objectType) {
        List<T> versions = new ArrayList<>(convertList(body, type));
        versions.forEach(version -> version.setObjectType(objectType));
        return versions;
    }
}
