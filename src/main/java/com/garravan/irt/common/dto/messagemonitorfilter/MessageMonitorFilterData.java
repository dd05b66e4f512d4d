/*
 * Carries the settings of a message monitor filter, with Lombok generating getters, setters and
 * toString. The two list getters are written by hand: each replaces a null list with a new empty
 * ArrayList and stores it, so callers get a list they can add to directly.
 */
package com.garravan.irt.common.dto.messagemonitorfilter;

import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterPeriod;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MessageMonitorFilterData {

    private String agentId;

    private String name;

    private MessageMonitorFilterPeriod period;

    private MessageMonitorFilterStrategy strategy;

    private String sender;

    private String receiver;

    private String customStatus;

    private List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> artifacts;

    private List<MessageMonitorFilterStatus> statuses;

    /**
     * The Lombok setter can still store null here; the next call to this getter then replaces it
     * with an empty list again.
     */
    public List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> getArtifacts() {
        if (artifacts == null) {
            artifacts = new ArrayList<>();
        }
        return artifacts;
    }

    public List<MessageMonitorFilterStatus> getStatuses() {
        if (statuses == null) {
            statuses = new ArrayList<>();
        }
        return statuses;
    }
}
