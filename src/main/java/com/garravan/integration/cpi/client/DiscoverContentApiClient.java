package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.cpi_api_package.discovery_content.DiscoveryPackagesResponse;
import com.garravan.integration.cpi.entity.criteria.ODataParametersDto;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiIntegrationDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.JsonNode;

/**
 * The Discover section of the web UI (SAP's prebuilt packages, /itspaces/odata/1.0/discover.svc):
 * packages, their artifacts and documents, and copying a package into the workspace.
 */
public class DiscoverContentApiClient extends AbstractCpiClient {

    private static final String DISCOVER_ODATA = "/itspaces/odata/1.0/discover.svc";

    public DiscoverContentApiClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<IntegrationPackage> getDiscoveryIntegrationPackages(RequestContext requestContext) {
        return readODataResults(executeGet(requestContext, DISCOVER_ODATA + "/ContentEntities.ContentPackages?$format=json"),
            AbstractCpiClient::toIntegrationPackage);
    }

    /**
     * One page of packages; with inlineCount the answer carries the total count.
     */
    public DiscoveryPackagesResponse getDiscoveryIntegrationPackagesByFilter(RequestContext requestContext, ODataParametersDto parameters) {
        StringBuilder path = new StringBuilder(DISCOVER_ODATA + "/ContentEntities.ContentPackages?$format=json");
        if (StringUtils.isNotBlank(parameters.filter())) {
            path.append("&$filter=").append(encodeQuery(parameters.filter()));
        }
        path.append("&$skip=").append(parameters.skip()).append("&$top=").append(parameters.top());
        if (parameters.inlineCount()) {
            path.append("&$inlinecount=allpages");
        }
        String body = executeGet(requestContext, path.toString());
        JsonNode root = readJson(body);
        List<IntegrationPackage> packages = readODataResults(body, AbstractCpiClient::toIntegrationPackage);
        int totalCount = parameters.inlineCount() ? root.path("d").path("__count").asInt(packages.size()) : packages.size();
        return new DiscoveryPackagesResponse(packages, totalCount);
    }

    public IntegrationPackage findIntegrationPackageByTechnicalName(RequestContext requestContext, String technicalName) {
        String filter = String.format("TechnicalName eq '%s'", technicalName.replace("'", "''"));
        return readODataResults(executeGet(requestContext, DISCOVER_ODATA + "/ContentEntities.ContentPackages?$format=json&$filter=" + encodeQuery(filter)),
            AbstractCpiClient::toIntegrationPackage).stream().findFirst().orElse(null);
    }

    /**
     * Copies the Discover package into the workspace; the suffix is added to the copy's name
     * when a package of that name exists already.
     */
    public void copyPackage(RequestContext requestContext, String packageExternalId, String suffix) {
        executePost(requestContext, String.format("%s?action=copy&srcId=%s&suffix=%s", WORKSPACE_API, encode(packageExternalId), encode(StringUtils.defaultString(suffix))), null);
    }

    /**
     * The package's artifacts of the given types, with their technical name and version.
     */
    public List<CpiArtifact> getArtifactsByPackage(RequestContext requestContext, String packageTechnicalName, String packageName,
                                                   String packageExternalId, Set<CpiArtifactType> artifactTypes) {
        Set<String> workspaceTypes = artifactTypes.stream().map(CpiArtifactType::getWorkspaceType).collect(Collectors.toSet());
        return readODataResults(executeGet(requestContext, DISCOVER_ODATA + "/ContentEntities.ContentPackages('" + encode(packageExternalId) + "')/Artifacts?$format=json"))
            .stream()
            .filter(node -> workspaceTypes.stream().anyMatch(type -> type.equalsIgnoreCase(text(node, "Type"))))
            .map(node -> {
                CpiArtifact artifact = new CpiArtifact();
                artifact.setTechnicalName(text(node, "Name"));
                artifact.setDisplayedName(text(node, "DisplayName"));
                artifact.setVersion(text(node, "Version"));
                return artifact;
            })
            .collect(Collectors.toList());
    }

    /**
     * The package's documents of the given tracked object types (URL_DOCUMENT, FILE_DOCUMENT),
     * with their name and version.
     */
    public List<CpiIntegrationDocument> getDocumentsByPackage(RequestContext requestContext, String packageTechnicalName, Set<String> documentTypes) {
        IntegrationPackage integrationPackage = findIntegrationPackageByTechnicalName(requestContext, packageTechnicalName);
        if (integrationPackage == null) {
            return new ArrayList<>();
        }
        Set<String> workspaceTypes = documentTypes.stream().map(type -> type.startsWith("URL") ? "URL" : "File").collect(Collectors.toSet());
        return readODataResults(executeGet(requestContext, DISCOVER_ODATA + "/ContentEntities.ContentPackages('" + encode(integrationPackage.getExternalId()) + "')/Artifacts?$format=json"))
            .stream()
            .filter(node -> workspaceTypes.stream().anyMatch(type -> type.equalsIgnoreCase(text(node, "Type"))))
            .map(node -> {
                CpiIntegrationDocument document = new CpiIntegrationDocument();
                document.setTechnicalName(text(node, "DisplayName"));
                document.setDisplayedName(text(node, "DisplayName"));
                document.setVersion(text(node, "Version"));
                return document;
            })
            .collect(Collectors.toList());
    }
}
