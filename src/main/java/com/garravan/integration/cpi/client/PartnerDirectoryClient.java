package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameterType;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.web.client.HttpClientErrorException;

import tools.jackson.databind.JsonNode;

/**
 * The Partner Directory of the public API: Partners, StringParameters and BinaryParameters (keyed
 * by Pid and Id) and AlternativePartners (keyed by the hex forms of agency, scheme and id). A get
 * of a missing entry gives null.
 */
public class PartnerDirectoryClient extends AbstractCpiClient {

    private static final HexFormat HEX_FORMAT = HexFormat.of().withUpperCase();

    public PartnerDirectoryClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<Partner> retrievePartners(RequestContext requestContext) {
        return readODataResults(executeGet(requestContext, API + "/Partners"), node -> Partner.builder().pid(text(node, "Pid")).build());
    }

    /**
     * The string or binary parameter with the given pid and id; the value of a binary parameter is
     * Base64 as the API gives it.
     */
    public PartnerDirectoryParameter retrieveParameter(RequestContext requestContext, PartnerDirectoryParameterType type, String pid, String id) {
        return getOrNull(requestContext, parameterPath(type, pid, id), node -> toPartnerDirectoryParameter(node, type));
    }

    /**
     * All string or binary parameters of the Partner Directory, values included.
     */
    public List<PartnerDirectoryParameter> retrieveParameters(RequestContext requestContext, PartnerDirectoryParameterType type) {
        return readODataResults(executeGet(requestContext, API + "/" + entitySet(type)), node -> toPartnerDirectoryParameter(node, type));
    }

    public List<AlternativePartner> retrieveAlternativePartners(RequestContext requestContext) {
        return readODataResults(executeGet(requestContext, API + "/AlternativePartners"), PartnerDirectoryClient::toAlternativePartner);
    }

    /**
     * Creates the parameter (pid, id, value and, for a binary parameter, content type and Base64
     * value).
     */
    public void createParameter(RequestContext requestContext, PartnerDirectoryParameter parameter) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Pid", parameter.getPid());
        body.put("Id", parameter.getId());
        putValue(body, parameter);
        executePost(requestContext, API + "/" + entitySet(parameter.getType()), body);
    }

    public void updateParameter(RequestContext requestContext, PartnerDirectoryParameter parameter) {
        Map<String, Object> body = new LinkedHashMap<>();
        putValue(body, parameter);
        executePut(requestContext, parameterPath(parameter.getType(), parameter.getPid(), parameter.getId()), body);
    }

    public void deleteParameter(RequestContext requestContext, PartnerDirectoryParameterType type, String pid, String id) {
        executeDelete(requestContext, parameterPath(type, pid, id));
    }

    public AlternativePartner retrieveAlternativePartner(RequestContext requestContext, String agency, String scheme, String id) {
        return getOrNull(requestContext, alternativePartnerPath(agency, scheme, id), PartnerDirectoryClient::toAlternativePartner);
    }

    public void createAlternativePartner(RequestContext requestContext, AlternativePartner alternativePartner) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Agency", alternativePartner.getAgency());
        body.put("Scheme", alternativePartner.getScheme());
        body.put("Id", alternativePartner.getId());
        body.put("Pid", alternativePartner.getPid());
        executePost(requestContext, API + "/AlternativePartners", body);
    }

    public void deleteAlternativePartner(RequestContext requestContext, String agency, String scheme, String id) {
        executeDelete(requestContext, alternativePartnerPath(agency, scheme, id));
    }

    private static String entitySet(PartnerDirectoryParameterType type) {
        return type == PartnerDirectoryParameterType.BINARY_PARAMETER ? "BinaryParameters" : "StringParameters";
    }

    private static String parameterPath(PartnerDirectoryParameterType type, String pid, String id) {
        return String.format("%s/%s(Pid='%s',Id='%s')", API, entitySet(type), encode(pid), encode(id));
    }

    private static String alternativePartnerPath(String agency, String scheme, String id) {
        return String.format("%s/AlternativePartners(Hexagency='%s',Hexscheme='%s',Hexid='%s')", API, hex(agency), hex(scheme), hex(id));
    }

    private static String hex(String value) {
        return HEX_FORMAT.formatHex(value.getBytes(StandardCharsets.UTF_8));
    }

    private static void putValue(Map<String, Object> body, PartnerDirectoryParameter parameter) {
        if (parameter.getType() == PartnerDirectoryParameterType.BINARY_PARAMETER) {
            body.put("ContentType", parameter.getContentType());
        }
        body.put("Value", parameter.getValue());
    }

    private <T> T getOrNull(RequestContext requestContext, String path, Function<JsonNode, T> mapper) {
        try {
            return mapper.apply(readODataEntity(executeGet(requestContext, path)));
        } catch (RuntimeException ex) {
            if (ex.getCause() instanceof HttpClientErrorException.NotFound) {
                return null;
            }
            throw ex;
        }
    }

    private static PartnerDirectoryParameter toPartnerDirectoryParameter(JsonNode node, PartnerDirectoryParameterType type) {
        return PartnerDirectoryParameter.builder()
            .pid(text(node, "Pid"))
            .id(text(node, "Id"))
            .value(text(node, "Value"))
            .contentType(text(node, "ContentType"))
            .modifiedBy(text(node, "LastModifiedBy"))
            .modificationDate(date(node, "LastModifiedTime"))
            .createdTime(date(node, "CreatedTime"))
            .type(type)
            .build();
    }

    private static AlternativePartner toAlternativePartner(JsonNode node) {
        return AlternativePartner.builder()
            .agency(text(node, "Agency"))
            .scheme(text(node, "Scheme"))
            .id(text(node, "Id"))
            .pid(text(node, "Pid"))
            .lastModifiedBy(text(node, "LastModifiedBy"))
            .createdTime(date(node, "CreatedTime"))
            .lastModifiedTime(date(node, "LastModifiedTime"))
            .build();
    }
}
