package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apihub.ApiHubTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt.ApiManagementTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.CloudTpmTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.PartnerDirectoryTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent.SecurityContentTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.irtregistry.IrtRegistryTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.ProTrackedObjectTypeSynchronizationService;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * First step of the synchronization of one object type: reads the objects of the type from the
 * agent's system (through the service of its registry) and pairs each with its latest registered
 * version.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectTypeSynchronizationService {

    private final CpiTrackedObjectTypeSynchronizationService cpiTrackedObjectTypeSynchronizationService;
    private final CloudTpmTrackedObjectTypeSynchronizationService cloudTpmTrackedObjectTypeSynchronizationService;
    private final SecurityContentTrackedObjectTypeSynchronizationService securityContentTrackedObjectTypeSynchronizationService;
    private final ProTrackedObjectTypeSynchronizationService proTrackedObjectTypeSynchronizationService;
    private final PartnerDirectoryTrackedObjectTypeSynchronizationService partnerDirectoryTrackedObjectTypeSynchronizationService;
    private final ApiManagementTrackedObjectTypeSynchronizationService apiManagementTrackedObjectTypeSynchronizationService;
    private final ApiHubTrackedObjectTypeSynchronizationService apiHubTrackedObjectTypeSynchronizationService;
    private final IrtRegistryTrackedObjectTypeSynchronizationService irtRegistryTrackedObjectTypeSynchronizationService;

    /**
     * Called by the synchronization route for each object type; the body becomes the list of
     * prepared pairs.
     */
    public List<ObjectVersionsPair> prepareObjectsForSync(
        @Header("agent") Agent agent,
        @Header("registry") RegistryType registryType,
        @Header("objectType") TrackedObjectType objectType,
        @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
        @Header("packageNameToCpiArtifacts") Map<String, List<CpiArtifact>> packageNameToCpiArtifacts,
        @Header("tpmObjectReferencesThatShouldBeSynchronized") Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized
    ) {
        log.debug("#prepareObjectsForSync: agent={}, registry={}, objectType={}", agent.getSystemId(), registryType, objectType);
        CpiTrackedObjectsSynchronizationFilter cpiFilter = trackedObjectsSynchronizationFilter instanceof CpiTrackedObjectsSynchronizationFilter filter
            ? filter
            : null;
        return switch (registryType) {
            case CLOUD_INTEGRATION -> cpiTrackedObjectTypeSynchronizationService.prepareCpiObjectsForSync(agent, objectType, cpiFilter, packageNameToCpiArtifacts);
            case CLOUD_TPM -> cloudTpmTrackedObjectTypeSynchronizationService.prepareTpmObjectsForSync(agent, objectType, cpiFilter, tpmObjectReferencesThatShouldBeSynchronized);
            case SECURITY_CONTENT -> securityContentTrackedObjectTypeSynchronizationService.prepareSecurityContentObjectsForSync(agent, objectType, cpiFilter);
            case INTEGRATION_DIRECTORY, REPOSITORY -> proTrackedObjectTypeSynchronizationService.prepareProObjectsForSync(agent, registryType, objectType, trackedObjectsSynchronizationFilter);
            case PARTNER_DIRECTORY -> partnerDirectoryTrackedObjectTypeSynchronizationService.preparePartnerDirectoryObjectsForSync(agent, objectType, cpiFilter);
            case API_MANAGEMENT -> apiManagementTrackedObjectTypeSynchronizationService.prepareApiManagementObjectsForSync(agent, objectType, trackedObjectsSynchronizationFilter);
            case API_HUB -> apiHubTrackedObjectTypeSynchronizationService.prepareApiHubObjectsForSync(agent, objectType, trackedObjectsSynchronizationFilter);
            case IRT_REGISTRY -> irtRegistryTrackedObjectTypeSynchronizationService.prepareIrtRegistryObjectsForSync(agent, objectType, trackedObjectsSynchronizationFilter);
            default -> throw new UnsupportedOperationException(String.format(
                "Synchronization of %s objects (%s registry) is not available in this build", objectType.getTitle(), registryType.getTitle()
            ));
        };
    }

    /**
     * Criteria of the latest (not necessarily not deleted) versions of the agent's objects of the
     * type; limited to the given names when there are any.
     */
    public static TrackedObjectSearchCriteria createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
        TrackedObjectType trackedObjectType,
        Collection<String> objectNames,
        String agentId,
        String organizationId
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        if (CollectionUtils.isNotEmpty(objectNames)) {
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(objectNames));
        }
        return trackedObjectSearchCriteria;
    }
}
