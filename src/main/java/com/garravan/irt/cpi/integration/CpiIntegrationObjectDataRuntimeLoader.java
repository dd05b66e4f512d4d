package com.garravan.irt.cpi.integration;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Loads the current design time artifacts of a package straight from the Cloud Integration tenant
 * of an agent (not from the database), as CpiIntegrationObjectData.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiIntegrationObjectDataRuntimeLoader {

    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * The artifacts of the given type in the package.
     */
    public List<CpiIntegrationObjectData> getArtifactsByPackage(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId,
        TrackedObjectType artifactType
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return cpiRuntimeArtifactClient.getArtifactsByPackage(requestContext, packageTechnicalName, packageDisplayedName, packageExternalId)
            .stream()
            .filter(artifact -> artifactType.name().equals(artifact.getTrackedObjectType()))
            .map(artifact -> toCpiIntegrationObjectData(agent, artifact, packageTechnicalName, packageDisplayedName, packageExternalId))
            .toList();
    }

    /**
     * The artifact with the given technical name and type in the package, or null.
     */
    public CpiIntegrationObjectData getCpiArtifact(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId,
        String artifactTechnicalName,
        TrackedObjectType artifactType
    ) {
        return getArtifactsByPackage(agent, packageTechnicalName, packageDisplayedName, packageExternalId, artifactType).stream()
            .filter(artifact -> artifactTechnicalName.equals(artifact.getTechnicalName()))
            .findFirst()
            .orElse(null);
    }

    public CpiIntegrationObjectData getCpiIFlow(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId,
        String iflowTechnicalName
    ) {
        return getCpiArtifact(agent, packageTechnicalName, packageDisplayedName, packageExternalId, iflowTechnicalName, TrackedObjectType.CPI_IFLOW);
    }

    private CpiIntegrationObjectData toCpiIntegrationObjectData(
        Agent agent,
        CpiArtifact artifact,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId
    ) {
        CpiIntegrationObjectData data = new CpiIntegrationObjectData();
        data.setExternalId(artifact.getExternalId());
        data.setTechnicalName(artifact.getTechnicalName());
        data.setDisplayedName(artifact.getDisplayedName());
        data.setDescription(artifact.getDescription());
        data.setVersion(artifact.getVersion());
        data.setPackageName(packageDisplayedName);
        data.setModifiedBy(artifact.getModifiedBy());
        data.setModificationDate(artifact.getModificationDate());
        data.getDeserializedAdditionalData().setPackageTechnicalName(packageTechnicalName);
        data.getDeserializedAdditionalData().setPackageExternalId(packageExternalId);
        data.serializeAdditionalData();
        log.debug("Loaded artifact {} of package {} from agent {}", artifact.getTechnicalName(), packageTechnicalName, agent.getId());
        return data;
    }
}
