package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResource;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;

import tools.jackson.databind.JsonNode;

/**
 * The resources (scripts, mappings, schemas ...) and references of a workspace artifact.
 */
public class ArtifactResourcesClient extends AbstractCpiClient {

    public ArtifactResourcesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public ArtifactResources getArtifactResources(RequestContext requestContext, String packageExternalId, String artifactExternalId,
                                                  CpiArtifactType artifactType) {
        JsonNode root = readJson(executeGet(requestContext, String.format("%s/%s/artifacts/%s/entities/%s/resources?artifactType=%s",
            WORKSPACE_API, encode(packageExternalId), encode(artifactExternalId), encode(artifactExternalId), artifactType.getWorkspaceType())));
        return ArtifactResources.builder()
            .resourceList(root.path("resources").values().stream().map(node -> ArtifactResource.builder()
                .resourceName(text(node, "name"))
                .resourceType(text(node, "resourceType"))
                .resourceCategory(text(node, "resourceCategory"))
                .resourceLocation(text(node, "location"))
                .resourceExtension(text(node, "resourceExtension"))
                .build()).toList())
            .referenceList(root.has("references") ? root.path("references").values().stream().map(node -> ArtifactReference.builder()
                .type(text(node, "type"))
                .bundleSymbolicName(text(node, "bundleSymbolicName"))
                .packageTechnicalName(text(node, "packageId"))
                .build()).toList() : null)
            .build();
    }
}
