package com.garravan.integration.cpi.client;

import com.garravan.integration.common.client.BaseClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackageMode;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.JsonNode;

/**
 * What the Cloud Integration clients share: the public OData API (/api/v1) and the workspace
 * API of the web UI (/itspaces), and the mapping of their package and artifact answers.
 */
public abstract class AbstractCpiClient extends BaseClient {

    protected static final String API = "/api/v1";
    protected static final String WORKSPACE_ODATA = "/itspaces/odata/1.0/workspace.svc";
    protected static final String WORKSPACE_API = "/itspaces/api/1.0/workspace";

    protected AbstractCpiClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    /**
     * The web UI paths go to the tenant host, the public API paths to the API url.
     */
    @Override
    protected String buildUrl(RequestContext requestContext, String path) {
        if (path.startsWith("/itspaces")) {
            return requestContext.getBaseUrl() + path;
        }
        return super.buildUrl(requestContext, path);
    }

    /**
     * A change Cloud Integration refuses because the object is locked becomes
     * CpiEntityIsLockedException.
     */
    @Override
    protected <T> org.springframework.http.ResponseEntity<T> execute(RequestContext requestContext, String path, org.springframework.http.HttpMethod method,
                                                                  Object body, org.springframework.http.MediaType contentType,
                                                                  com.garravan.integration.common.entity.ApiResponseFormat format, Class<T> responseType) {
        try {
            return super.execute(requestContext, path, method, body, contentType, format, responseType);
        } catch (ClientIntegrationException ex) {
            if (ex.getCause() instanceof org.springframework.web.client.HttpStatusCodeException statusException
                && (statusException.getStatusCode().value() == 423 || StringUtils.containsIgnoreCase(statusException.getResponseBodyAsString(), "is locked"))) {
                throw new com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException(ex.getMessage(), ex);
            }
            throw ex;
        }
    }

    /**
     * The packages of the workspace, optionally restricted by an OData filter
     * (e.g. "TechnicalName eq 'x'").
     */
    protected List<IntegrationPackage> getWorkspacePackages(RequestContext requestContext, String filter) {
        String path = WORKSPACE_ODATA + "/ContentEntities.ContentPackages?$format=json"
            + (StringUtils.isNotBlank(filter) ? "&$filter=" + encodeQuery(filter) : "");
        return readODataResults(executeGet(requestContext, path), AbstractCpiClient::toIntegrationPackage);
    }

    protected IntegrationPackage findWorkspacePackage(RequestContext requestContext, String technicalName) {
        return getWorkspacePackages(requestContext, String.format("TechnicalName eq '%s'", technicalName.replace("'", "''")))
            .stream().findFirst().orElse(null);
    }

    protected IntegrationPackage getWorkspacePackage(RequestContext requestContext, String technicalName) {
        IntegrationPackage integrationPackage = findWorkspacePackage(requestContext, technicalName);
        if (integrationPackage == null) {
            throw new ClientIntegrationException(String.format("Integration package %s is not found", technicalName));
        }
        return integrationPackage;
    }

    /**
     * The artifacts of a workspace package, of the given web UI types (all when none given).
     */
    protected List<CpiArtifact> getWorkspaceArtifacts(RequestContext requestContext, String packageTechnicalName,
                                                      String packageName, String packageExternalId, String... types) {
        String path = WORKSPACE_ODATA + "/ContentEntities.ContentPackages('" + encode(packageExternalId) + "')/Artifacts?$format=json";
        List<String> wanted = List.of(types);
        return readODataResults(executeGet(requestContext, path)).stream()
            .filter(node -> wanted.isEmpty() || wanted.stream().anyMatch(type -> type.equalsIgnoreCase(text(node, "Type"))))
            .map(node -> toCpiArtifact(node, packageTechnicalName, packageName, packageExternalId))
            .toList();
    }

    /**
     * Starts the deployment of a workspace artifact; the answer names the task whose status
     * checkDeploymentStatus reads.
     */
    protected String deployWorkspaceArtifact(RequestContext requestContext, String packageExternalId, String artifactExternalId,
                                             String kind, String artifactName) {
        String path = String.format("%s/%s/artifacts/%s/entities/%s/%s/%s?webdav=DEPLOY", WORKSPACE_API,
            encode(packageExternalId), encode(artifactExternalId), encode(artifactExternalId), kind, encode(artifactName));
        JsonNode answer = readJson(executePut(requestContext, path, null).getBody());
        return text(answer, "taskId");
    }

    protected byte[] downloadWorkspaceArtifact(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        return executeGetBytes(requestContext, String.format("%s/%s/artifacts/%s/entities/%s?export=true",
            WORKSPACE_API, encode(packageExternalId), encode(artifactExternalId), encode(artifactExternalId)));
    }

    protected void deleteWorkspaceArtifact(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        executeDelete(requestContext, String.format("%s/%s/artifacts/%s", WORKSPACE_API, encode(packageExternalId), encode(artifactExternalId)));
    }

    /**
     * Creates a design time artifact through the public API (IntegrationDesigntimeArtifacts,
     * ValueMappingDesigntimeArtifacts, ...), the content as Base64 zip.
     */
    protected void createDesigntimeArtifact(RequestContext requestContext, String entitySet, String id, String name,
                                            String packageTechnicalName, byte[] content) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Name", name);
        body.put("Id", id);
        body.put("PackageId", packageTechnicalName);
        body.put("ArtifactContent", base64(content));
        executePost(requestContext, API + "/" + entitySet, body);
    }

    protected void updateDesigntimeArtifact(RequestContext requestContext, String entitySet, String id, String name,
                                            String packageTechnicalName, byte[] content) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Name", name);
        body.put("ArtifactContent", base64(content));
        executePut(requestContext, String.format("%s/%s(Id='%s',Version='active')", API, entitySet, encode(id)), body);
    }

    /**
     * Deploys a design time artifact through the public API; returns the task id.
     */
    protected String deployDesigntimeArtifact(RequestContext requestContext, String operation, String id) {
        return StringUtils.strip(executePost(requestContext,
            String.format("%s/%s?Id='%s'&Version='active'", API, operation, encode(id)), null).getBody(), "\" \n");
    }

    protected static String encodeQuery(String value) {
        return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
    }

    protected static IntegrationPackage toIntegrationPackage(JsonNode node) {
        String mode = text(node, "Mode");
        return IntegrationPackage.builder()
            .id(text(node, "Id") != null ? text(node, "Id") : text(node, "TechnicalName"))
            .externalId(text(node, "reg_id"))
            .technicalName(StringUtils.defaultIfBlank(text(node, "TechnicalName"), text(node, "Id")))
            .name(StringUtils.defaultIfBlank(text(node, "TechnicalName"), text(node, "Id")))
            .displayedName(StringUtils.defaultIfBlank(text(node, "DisplayName"), text(node, "Name")))
            .shortDescription(StringUtils.defaultIfBlank(text(node, "ShortText"), text(node, "ShortDescription")))
            .vendor(text(node, "Vendor"))
            .version(text(node, "Version"))
            .modifiedBy(text(node, "ModifiedBy"))
            .modificationDate(date(node, node.has("ModifiedAt") ? "ModifiedAt" : "ModifiedDate"))
            .mode(StringUtils.isBlank(mode) ? null : IntegrationPackageMode.fromValue(mode))
            .build();
    }

    /**
     * The name of the tracked object type of a workspace artifact type ("IFlow": CPI_IFLOW); the
     * type as given when it is none of the artifact types.
     */
    private static String trackedObjectTypeName(String workspaceType) {
        CpiArtifactType artifactType = CpiArtifactType.fromWorkspaceType(workspaceType);
        return artifactType != null ? artifactType.getTrackedObjectType() : workspaceType;
    }

    protected static CpiArtifact toCpiArtifact(JsonNode node, String packageTechnicalName, String packageName, String packageExternalId) {
        return CpiArtifact.builder()
            .externalId(text(node, "reg_id"))
            .technicalName(text(node, "Name"))
            .displayedName(text(node, "DisplayName"))
            .description(text(node, "Description"))
            .version(text(node, "Version"))
            .trackedObjectType(trackedObjectTypeName(text(node, "Type")))
            .modifiedBy(text(node, "ModifiedBy"))
            .modificationDate(date(node, "ModifiedAt"))
            .packageTechnicalName(packageTechnicalName)
            .packageName(packageName)
            .packageExternalId(packageExternalId)
            .build();
    }

    /**
     * Uploads an artifact zip into a workspace package (used for the artifact types the public
     * API can't create) and returns the answer of the workspace.
     */
    protected String uploadWorkspaceArtifact(RequestContext requestContext, String packageExternalId, String type, String id,
                                             String name, String description, byte[] content) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", id);
        body.put("name", name);
        body.put("description", StringUtils.defaultString(description));
        body.put("type", type);
        body.put("entityID", id);
        body.put("content", base64(content));
        return executePost(requestContext, String.format("%s/%s/artifacts", WORKSPACE_API, encode(packageExternalId)), body).getBody();
    }

    /**
     * Replaces the content of a workspace artifact with a new version.
     */
    protected void updateWorkspaceArtifact(RequestContext requestContext, String packageExternalId, String artifactExternalId,
                                           String name, String comment, byte[] content) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", name);
        body.put("comment", StringUtils.defaultString(comment));
        body.put("content", base64(content));
        executePut(requestContext, String.format("%s/%s/artifacts/%s/entities/%s", WORKSPACE_API,
            encode(packageExternalId), encode(artifactExternalId), encode(artifactExternalId)), body);
    }
}
