package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * State of one synchronization run, kept while it runs: the stage reached, the run flags taken
 * from the request, and a result item per object type keyed by the type's title.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CttSynchronizationResult implements Serializable {

    private String synchronizationResultId;
    private String agentId;
    private String organizationId;
    private CttSynchronizationStage stage = CttSynchronizationStage.READY_TO_START;
    private boolean synchronizationFinished;
    private boolean synchronizationFailed;
    private String errorMessage;
    private List<String> warnings = new ArrayList<>();
    private Date startDate;
    private Date endDate;

    private TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter;
    private Set<TrackedObjectType> synchronizedObjectTypes = new HashSet<>();
    private Map<String, CttSynchronizationResultItem> objectsInfo = new LinkedHashMap<>();
    private List<TaggingRule> taggingRules = new ArrayList<>();

    private boolean synchronizeTrackedObjectsForcibly;
    private boolean synchronizeVersionedTpmObjectsForcibly;
    private boolean synchronizeIntegrationObjectsForcibly;
    private boolean initializeGitRepository;
    private boolean rebuildLinksForcefully;
    private boolean resetIflowDocumentationForcibly;
    private boolean initializeExternalizedParametersOfDeployedIFlows;
    private boolean skipSynchronizationOfProTransports;
    private boolean synchronizeOnlyIntegrationDirectoryObjects;

    private Map<String, Object> synchronizationFinishedEventHeaders = new LinkedHashMap<>();

    /**
     * Last change dates per object type the run found newer than those stored with the agent; they
     * are stored with the agent when the run succeeds.
     */
    private Map<TrackedObjectType, Date> updatedAgentObjectTypeToLastChangeDateEntries = new LinkedHashMap<>();

    private boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;
    private boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects;
    private boolean checkMetadataOfAllExistentObjects;
    private boolean synchronizeUsedSapRepositoryObjects;
    private boolean synchronizeAllDependentSapObjectsRecursively;
    private boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically;

    /**
     * Takes the id, agent, filter, flags and event headers of the request.
     */
    public CttSynchronizationResult(CttSynchronizationRequest request, String organizationId) {
        this.synchronizationResultId = request.getSynchronizationId();
        this.agentId = request.getAgentId();
        this.organizationId = organizationId;
        this.startDate = new Date();
        this.trackedObjectsSynchronizationFilter = request.getTrackedObjectsSynchronizationFilter();
        if (request.getObjectTypes() != null) {
            this.synchronizedObjectTypes.addAll(request.getObjectTypes());
        }
        this.synchronizeTrackedObjectsForcibly = request.isSynchronizeTrackedObjectsForcibly();
        this.synchronizeVersionedTpmObjectsForcibly = request.isSynchronizeVersionedTpmObjectsForcibly();
        this.synchronizeIntegrationObjectsForcibly = request.isSynchronizeIntegrationObjectsForcibly();
        this.initializeGitRepository = request.isInitializeGitRepository();
        this.rebuildLinksForcefully = request.isRebuildLinksForcefully();
        this.resetIflowDocumentationForcibly = request.isResetIflowDocumentationForcibly();
        this.initializeExternalizedParametersOfDeployedIFlows = request.isInitializeExternalizedParametersOfDeployedIFlows();
        this.skipSynchronizationOfProTransports = request.isSkipSynchronizationOfProTransports();
        this.synchronizeOnlyIntegrationDirectoryObjects = request.isSynchronizeOnlyIntegrationDirectoryObjects();
        this.synchronizationFinishedEventHeaders.putAll(request.getSynchronizationFinishedEventHeaders());
    }

    /**
     * The result item of the type, or null when the type was not synchronized in this run.
     */
    public CttSynchronizationResultItem getObjectInfoByObjectType(TrackedObjectType objectType) {
        return objectsInfo.get(objectType.getTitle());
    }

    /**
     * Adds the item, merging it into an existing item of the same type.
     */
    public void mergeResultItem(CttSynchronizationResultItem resultItem) {
        synchronizedObjectTypes.add(resultItem.getObjectType());
        CttSynchronizationResultItem existing = objectsInfo.get(resultItem.getObjectType().getTitle());
        if (existing == null) {
            objectsInfo.put(resultItem.getObjectType().getTitle(), resultItem);
        } else {
            existing.merge(resultItem);
        }
    }
}
