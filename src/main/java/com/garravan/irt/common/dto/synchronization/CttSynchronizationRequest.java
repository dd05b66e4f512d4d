package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to synchronize the tracked objects of one agent: which registries, an optional filter of
 * object names, the run flags and the headers handed back in the SynchronizationFinishedEvent.
 */
@Getter
@Setter
@ToString
public class CttSynchronizationRequest implements Serializable {

    /**
     * Generated on creation, so a requester can record it before the run starts.
     */
    private String synchronizationId = UUID.randomUUID().toString();
    private String agentId;
    private String organizationId;
    private Set<RegistryType> registryTypes = new HashSet<>();
    private Set<TrackedObjectType> objectTypes;
    private TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter;

    private boolean synchronizeTrackedObjectsForcibly;
    private boolean synchronizeVersionedTpmObjectsForcibly;
    private boolean synchronizeIntegrationObjectsForcibly;
    private boolean initializeGitRepository;
    private boolean rebuildLinksForcefully;
    private boolean resetIflowDocumentationForcibly;
    private boolean initializeExternalizedParametersOfDeployedIFlows;
    private boolean skipSynchronizationOfProTransports;
    private boolean synchronizeOnlyIntegrationDirectoryObjects;

    private Map<String, Object> synchronizationFinishedEventHeaders = new HashMap<>();

    public static CttSynchronizationRequest createCpiRequestByRegistryFilter(Set<RegistryType> registryTypes) {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setRegistryTypes(new HashSet<>(registryTypes));
        return request;
    }

    /**
     * Cloud TPM objects and the Partner Directory entries they refer to.
     */
    public static CttSynchronizationRequest createRequestForTpmObject() {
        return createCpiRequestByRegistryFilter(EnumSet.of(RegistryType.CLOUD_TPM, RegistryType.PARTNER_DIRECTORY));
    }

    public static CttSynchronizationRequest createRequestForApiManagementScenarioPreparation() {
        return createCpiRequestByRegistryFilter(EnumSet.of(RegistryType.API_MANAGEMENT));
    }

    /**
     * Only the Integration Directory objects are needed to prepare PI scenarios.
     */
    public static CttSynchronizationRequest createRequestForPiScenarioPreparation() {
        CttSynchronizationRequest request = createCpiRequestByRegistryFilter(EnumSet.of(RegistryType.INTEGRATION_DIRECTORY));
        request.setSynchronizeOnlyIntegrationDirectoryObjects(true);
        return request;
    }
}
