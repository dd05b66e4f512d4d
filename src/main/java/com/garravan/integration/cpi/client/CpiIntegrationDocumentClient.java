package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.cpi_api_package.document.FileUploadRequest;
import com.garravan.integration.cpi.entity.cpi_api_package.document.UrlUploadRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiIntegrationDocument;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.client.RestTemplate;

import tools.jackson.databind.JsonNode;

/**
 * The documents (files and urls) of integration packages, through the workspace API.
 */
public class CpiIntegrationDocumentClient extends AbstractCpiClient {

    public CpiIntegrationDocumentClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    /**
     * The documents of the package of the given workspace type ("FILE_DOCUMENT"/"File" or
     * "URL_DOCUMENT"/"URL").
     */
    public List<CpiIntegrationDocument> getDocumentsByPackage(RequestContext requestContext, String packageTechnicalName, String packageName,
                                                              String packageExternalId, String documentType) {
        String type = StringUtils.containsIgnoreCase(documentType, "URL") ? "URL" : "File";
        String path = WORKSPACE_ODATA + "/ContentEntities.ContentPackages('" + encode(packageExternalId) + "')/Artifacts?$format=json";
        return readODataResults(executeGet(requestContext, path)).stream()
            .filter(node -> type.equalsIgnoreCase(text(node, "Type")))
            .map(node -> toDocument(node, documentType))
            .toList();
    }

    /**
     * The content of a file document, by its (technical) name.
     */
    public byte[] downloadFileDocument(RequestContext requestContext, String documentName) {
        return executeGetBytes(requestContext, String.format("%s/Documents('%s')/$value", API, encode(documentName)));
    }

    /**
     * Fetches the page an url document points to.
     */
    public byte[] downloadUrlDocument(String url) {
        RestTemplate restTemplate = httpClientsFactory.createRestTemplate(false);
        return restTemplate.getForObject(url, byte[].class);
    }

    public void uploadUrl(RequestContext requestContext, String packageExternalId, UrlUploadRequest request) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", request.getType());
        body.put("name", request.getName());
        body.put("description", StringUtils.defaultString(request.getDescription()));
        body.put("version", request.getVersion());
        body.put("additionalAttrs", request.getAdditionalAttrs());
        executePost(requestContext, String.format("%s/%s/documents", WORKSPACE_API, encode(packageExternalId)), body);
    }

    public void uploadFile(RequestContext requestContext, String packageExternalId, FileUploadRequest request) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", request.getFileMetaData().getType());
        body.put("name", request.getFileMetaData().getName());
        body.put("fileName", request.getFileMetaData().getFileName());
        body.put("description", StringUtils.defaultString(request.getFileMetaData().getDescription()));
        body.put("version", request.getFileMetaData().getVersion());
        body.put("content", base64(request.getFile()));
        executePost(requestContext, String.format("%s/%s/documents", WORKSPACE_API, encode(packageExternalId)), body);
    }

    public void deleteDocument(RequestContext requestContext, String documentType, String documentName) {
        executeDelete(requestContext, String.format("%s/Documents('%s')", API, encode(documentName)));
    }

    private static CpiIntegrationDocument toDocument(JsonNode node, String documentType) {
        return CpiIntegrationDocument.builder()
            .externalId(text(node, "reg_id"))
            .technicalName(text(node, "Name"))
            .displayedName(text(node, "DisplayName"))
            .description(text(node, "Description"))
            .version(text(node, "Version"))
            .trackedObjectType(documentType)
            .modifiedBy(text(node, "ModifiedBy"))
            .modificationDate(date(node, "ModifiedAt"))
            .fileName(text(node, "FileName"))
            .contentType(text(node, "ContentType"))
            .url(text(node, "Url"))
            .build();
    }
}
