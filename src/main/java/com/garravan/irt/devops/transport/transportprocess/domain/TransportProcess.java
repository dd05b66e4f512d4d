/*
 * Carries the state of one transport process run, identified by the request and organization ids
 * of the request that started it, which also fixes the process type. The result items, the map
 * from tracked iFlow ids to configuration ids and the set of skip causes are created by their
 * getters on first access, so callers can add to them without null checks; the remaining fields
 * stay null until set. The error check and the transported-object list are derived from the result
 * items on every call.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString(callSuper = true)
public class TransportProcess extends AbstractProgressResult {

    /**
     * Final and set only by the constructor; getType reads the process type from it.
     */
    private final StartTransportProcessRequest startTransportProcessRequest;
    private TransportProcessStage stage;
    private List<ObjectTransportContext> resultItems;
    private ChangeListHolder changeListHolder;
    private Map<String, String> trackedObjectIFlowIdToIFlowConfigurationId;
    private String b2bTransportWarningMessage;
    /**
     * Kept as a LinkedHashSet, so causes stay in the order they were added and equal causes are
     * stored once.
     */
    private Set<CauseOfSkipped> causesOfSkipped;

    public TransportProcess(StartTransportProcessRequest startTransportProcessRequest) {
        super(startTransportProcessRequest.getRequestId(), startTransportProcessRequest.getOrganizationId());
        this.startTransportProcessRequest = startTransportProcessRequest;
    }

    /**
     * The generated setter can replace the list, even with null; the next call then starts over
     * with an empty list.
     */
    public List<ObjectTransportContext> getResultItems() {
        if (resultItems == null) {
            resultItems = new ArrayList<>();
        }
        return resultItems;
    }

    /**
     * Returns the first item with an equal transport item id and throws IllegalArgumentException
     * when none matches.
     */
    public ObjectTransportContext getResultItemByTargetTransportItemId(String targetTransportItemId) {
        return getResultItems().stream()
                .filter(objectTransportContext -> objectTransportContext.getTransportItemId().equals(targetTransportItemId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Couldn't find result item by target transport item id " + targetTransportItemId));
    }

    public Map<String, String> getTrackedObjectIFlowIdToIFlowConfigurationId() {
        if (trackedObjectIFlowIdToIFlowConfigurationId == null) {
            trackedObjectIFlowIdToIFlowConfigurationId = new HashMap<>();
        }
        return trackedObjectIFlowIdToIFlowConfigurationId;
    }

    public Set<CauseOfSkipped> getCausesOfSkipped() {
        if (causesOfSkipped == null) {
            causesOfSkipped = new LinkedHashSet<>();
        }
        return causesOfSkipped;
    }

    /**
     * A skipped item counts as an error only when it carries an error message; any failed item
     * always counts.
     */
    public boolean hasResultItemsWithErrors() {
        return getResultItems()
                .stream()
                .anyMatch(
                        resultItem -> resultItem.getStatus() == TransportProcessStatus.FAILED ||
                                (
                                        resultItem.getStatus() == TransportProcessStatus.SKIPPED &&
                                                resultItem.getErrorMessage() != null
                                )
                );
    }

    /**
     * Excluded from JSON because it is derived; items without a transported object are left out,
     * so the count can be lower than the number of result items.
     */
    public @JsonIgnore List<TransportedObject> getTransportedObjects() {
        return getResultItems().stream()
                .map(ObjectTransportContext::getTransportedObject)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Rebuilds the filtered list on each call rather than keeping a counter.
     */
    public int getCountOfTransportedObjects() {
        return getTransportedObjects().size();
    }

    public TransportProcessType getType() {
        return startTransportProcessRequest.getTransportProcessType();
    }
}
