package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.AdditionalAttributes;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateFunctionLibrariesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateImportedArchivesRequest;
import com.garravan.integration.cpi.entity.runtime_artifacts.VersionHistoryRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;

/**
 * The artifacts of a workspace package of any type: listed, downloaded, changed and deleted
 * through the workspace API, with their additional attributes and version history.
 */
public class CpiRuntimeArtifactClient extends AbstractCpiClient {

    public CpiRuntimeArtifactClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    /**
     * The design time artifacts of the package (documents and API providers excluded).
     */
    public List<CpiArtifact> getArtifactsByPackage(RequestContext requestContext, String packageTechnicalName, String packageName, String packageExternalId) {
        return getWorkspaceArtifacts(requestContext, packageTechnicalName, packageName, packageExternalId,
            "IFlow", "ValueMapping", "ScriptCollection", "MessageMapping", "FunctionLibraries", "ImportedArchives");
    }

    public byte[] downloadArtifact(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        return downloadWorkspaceArtifact(requestContext, packageExternalId, artifactExternalId);
    }

    /**
     * The additionalAttrs of the artifact's entity (e.g. source, target, productProfile), each a
     * list of values.
     */
    public AdditionalAttributes getArtifactAdditionalAttributes(String packageExternalId, String artifactExternalId, RequestContext requestContext) {
        JsonNode entity = readJson(executeGet(requestContext, String.format("%s/%s/artifacts/%s/entities/%s",
            WORKSPACE_API, encode(packageExternalId), encode(artifactExternalId), encode(artifactExternalId))));
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> attribute : entity.path("additionalAttrs").properties()) {
            List<String> values = new ArrayList<>();
            if (attribute.getValue().isArray()) {
                attribute.getValue().forEach(value -> values.add(value.asString()));
            } else if (!attribute.getValue().isNull()) {
                values.add(attribute.getValue().asString());
            }
            attributes.put(attribute.getKey(), values);
        }
        return new AdditionalAttributes(attributes);
    }

    public List<VersionHistoryRecord> getArtifactVersionsHistory(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        String body = executeGet(requestContext, String.format("%s/%s/artifacts/%s/entities/%s/versionhistory",
            WORKSPACE_API, encode(packageExternalId), encode(artifactExternalId), encode(artifactExternalId)));
        JsonNode root = readJson(body);
        JsonNode versions = root.isArray() ? root : root.path("versionHistory");
        List<VersionHistoryRecord> records = new ArrayList<>();
        versions.forEach(node -> records.add(VersionHistoryRecord.builder()
            .semanticVersion(text(node, "semanticVersion"))
            .comment(text(node, "comment"))
            .build()));
        return records;
    }

    public void updateArtifact(RequestContext requestContext, UpdateFunctionLibrariesRequest request) {
        updateWorkspaceArtifact(requestContext, request.getPackageExternalId(), request.getId(), request.getName(), request.getComment(), request.getBundledModel());
    }

    public void updateArtifact(RequestContext requestContext, UpdateImportedArchivesRequest request) {
        updateWorkspaceArtifact(requestContext, request.getPackageExternalId(), request.getId(), request.getName(), request.getComment(), request.getBundledModel());
    }

    public void deleteArtifact(String packageExternalId, String artifactExternalId, String artifactName, RequestContext requestContext) {
        deleteWorkspaceArtifact(requestContext, packageExternalId, artifactExternalId);
    }
}
