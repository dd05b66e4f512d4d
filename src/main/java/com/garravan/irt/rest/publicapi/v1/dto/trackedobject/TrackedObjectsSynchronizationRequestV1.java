package com.garravan.irt.rest.publicapi.v1.dto.trackedobject;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public form of a synchronization request for the agent in the path: which registries and
 * object types, and the run flags.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class TrackedObjectsSynchronizationRequestV1 {

    @Schema(description = "Registries to synchronize; empty means all registries of the agent's platform")
    private Set<RegistryType> registryTypes = new HashSet<>();
    @Schema(description = "Object types to synchronize; empty means all types of the registries")
    private Set<TrackedObjectType> objectTypes;
    @Schema(description = "Synchronize tracked objects even when they look unchanged")
    private boolean synchronizeTrackedObjectsForcibly;
    @Schema(description = "Synchronize versioned TPM objects even when they look unchanged")
    private boolean synchronizeVersionedTpmObjectsForcibly;
    @Schema(description = "Synchronize integration objects even when they look unchanged")
    private boolean synchronizeIntegrationObjectsForcibly;
    @Schema(description = "Initialize the Git repository of the agent")
    private boolean initializeGitRepository;
    @Schema(description = "Rebuild the links between tracked objects")
    private boolean rebuildLinksForcefully;
    @Schema(description = "Reset the IFlow documentation")
    private boolean resetIflowDocumentationForcibly;
    @Schema(description = "Initialize the externalized parameters of deployed IFlows")
    private boolean initializeExternalizedParametersOfDeployedIFlows;
    @Schema(description = "Skip synchronization of PRO transports")
    private boolean skipSynchronizationOfProTransports;
}
