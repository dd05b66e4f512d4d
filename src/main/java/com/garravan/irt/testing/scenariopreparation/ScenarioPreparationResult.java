/*
 * Keeps the changing progress record of one scenario preparation run: its stage, per-item results,
 * per-agent changelist bookkeeping and synchronization tracking. Collections not set up at
 * declaration are created by their getters on first use, so callers get an empty, mutable
 * collection instead of null, and anything they add stays in this record.
 * updateResultItemInTheList changes existing result items in place. Each agent's ChangelistInfo
 * tracks the active changelist and reports when a new one must be created or the current one
 * activated.
 */
package com.garravan.irt.testing.scenariopreparation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@RequiredArgsConstructor
public class ScenarioPreparationResult implements Serializable {

    /**
     * The only final field without an initializer, so the Lombok required-args constructor takes
     * this id as its single argument.
     */
    private final String requestId;
    private String organizationId;
    private String executedBy;
    private boolean manualRequest;
    private List<ScenarioUpdateResultItem> resultItems;
    private Stage stage;
    private Map<String, ChangelistInfo> agentIdToChangeListInfoMap = new HashMap<>();
    private Map<String, Map<CommunicationChannelID, ScenarioUpdateRequest.OperationType>> agentIdToChannelUpdateOperationType = new HashMap<>();
    private Set<String> successfullyUpdatedIntegrationObjectIds = new HashSet<>();
    private Set<IntegrationObject> failedDueToPasswordIntegrationObjects = new HashSet<>();
    private boolean finished;
    private String errorMessage;
    private String skippedObjectsMessage;
    private Map<String, Boolean> agentIdToNeedToPerformPostSynchronization = new HashMap<>();

    /**
     * Captured when the object is constructed; being final, Lombok generates only a getter for it,
     * never a setter.
     */
    private final Date startTime = new Date();
    private Date endTime;
    private long duration;
    private long timePassed;

    private List<ScenarioUpdateRequest> initialRequests;
    private Map<String, Agent> agentIdToAgent;
    private Set<String> agentIdsToSynchronize;
    private Set<String> relatedSynchronizationRequests;
    private Set<String> finishedSynchronizationRequests;
    private List<SynchronizationFinishedEvent> synchronizationFinishedEvents;

    /**
     * Serialized as a JSON property, so clients receive every Stage constant in declaration order
     * alongside the current stage.
     */
    @JsonProperty
    public List<Stage> getAllStages() {
        return Arrays.asList(Stage.values());
    }

    /**
     * Lazily creates the list. A null passed to the setter is replaced by a fresh empty list on
     * the next call.
     */
    public List<ScenarioUpdateResultItem> getResultItems() {
        if (resultItems == null) {
            resultItems = new ArrayList<>();
        }
        return resultItems;
    }

    public Map<String, Agent> getAgentIdToAgent() {
        if (agentIdToAgent == null) {
            agentIdToAgent = new HashMap<>();
        }
        return agentIdToAgent;
    }

    public Set<String> getRelatedSynchronizationRequests() {
        if (relatedSynchronizationRequests == null) {
            relatedSynchronizationRequests = new HashSet<>();
        }
        return relatedSynchronizationRequests;
    }

    public Set<String> getFinishedSynchronizationRequests() {
        if (finishedSynchronizationRequests == null) {
            finishedSynchronizationRequests = new HashSet<>();
        }
        return finishedSynchronizationRequests;
    }

    public List<SynchronizationFinishedEvent> getSynchronizationFinishedEvents() {
        if (synchronizationFinishedEvents == null) {
            synchronizationFinishedEvents = new ArrayList<>();
        }
        return synchronizationFinishedEvents;
    }

    /**
     * Matches items by the id of their request entry and copies only status and reason, not
     * errorMessage. Every matching item is updated. If nothing matches, the new item is not added
     * to the list.
     */
    public void updateResultItemInTheList(ScenarioUpdateResultItem newStateOfResultItem) {
        for (ScenarioUpdateResultItem existentResultItem : getResultItems()) {
            if (existentResultItem.getRequestEntry().getId().equals(newStateOfResultItem.getRequestEntry().getId())) {
                existentResultItem.setStatus(newStateOfResultItem.getStatus());
                existentResultItem.setReasonOfStatus(newStateOfResultItem.getReasonOfStatus());
            }
        }
    }

    /**
     * getAllStages reports these constants in this declaration order.
     */
    public enum Stage {
        AGENT_MODEL_INITIALIZATION_AND_FILTERING,
        INITIAL_SYNCHRONIZATION,
        SOURCE_INT_OBJECT_INITIALIZATION,
        FULL_REQUEST_INITIALIZATION,
        SCENARIO_UPDATE
    }

    public enum Status {
        INITIAL,
        IN_PROGRESS,
        FINISHED,
        FAILED,
        SKIPPED
    }

    @Getter
    @Setter
    @RequiredArgsConstructor
    @ToString
    public static class ScenarioUpdateResultItem implements Serializable {
        /**
         * Together with requestEntry, the only constructor argument. Both stay fixed for the
         * item's lifetime.
         */
        private final String ownerRequestId;
        private final ScenarioUpdateRequest requestEntry;
        private Status status;
        private String reasonOfStatus;
        private String errorMessage;

        /**
         * The cast is unchecked and the class argument is used only to infer T. A wrong type
         * raises ClassCastException only where the caller uses the result as T, not here.
         */
        public <T extends ScenarioUpdateRequest> T getConcreteRequestEntry(Class<T> requestEntryType) {
            return (T) requestEntry;
        }
    }

    /**
     * The channel and object id sets and the reject flag are left out of toString, so logging
     * shows the agent, counts and changelist ids only.
     */
    @Getter
    @Setter
    @RequiredArgsConstructor
    @ToString(exclude = {
            "channelIdsFromOpenChangeLists",
            "processedChannelIds",
            "channelIdsInCurrentActiveChangelist",
            "icoTrackedObjectsIdsWhichLoggingConfigurationIsUpdated",
            "needToReject"
    })
    public static class ChangelistInfo implements Serializable {
        // The agent this changelist bookkeeping belongs to, and the only constructor argument.
        private final Agent agent;
        private Set<String> integrationObjectIdsWhichAreCoveredByActiveChangelist = new HashSet<>();
        private Set<CommunicationChannelID> channelIdsFromOpenChangeLists = new HashSet<>();
        private Set<CommunicationChannelID> processedChannelIds = new HashSet<>();
        private Set<CommunicationChannelID> channelIdsInCurrentActiveChangelist = new HashSet<>();
        private Set<String> icoTrackedObjectsIdsWhichLoggingConfigurationIsUpdated = new HashSet<>();
        private int objectsCountInTheActiveChangelist;
        private ChangeListID activeChangelist;
        private List<ChangeListID> processedChangelists;
        private boolean needToReject;

        // Lazily creates the list, so appending processed changelists never needs a null check.
        public List<ChangeListID> getProcessedChangelists() {
            if (processedChangelists == null) {
                processedChangelists = new ArrayList<>();
            }
            return processedChangelists;
        }

        // True whenever no changelist is active, for example before the first one is opened or
        // after activeChangelist is set back to null.
        public boolean isCreateNewChangelist() {
            return activeChangelist == null;
        }

        // Uses a strict comparison. A count equal to MAX_COUNT_OBJECTS_IN_CHANGE_LIST returns
        // false, and one object more returns true.
        public boolean isActivateChangelist() {
            return objectsCountInTheActiveChangelist > IntegrationConstants.MAX_COUNT_OBJECTS_IN_CHANGE_LIST;
        }
    }
}
