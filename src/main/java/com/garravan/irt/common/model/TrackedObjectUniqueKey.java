package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The row that keeps one tracked object group unique per organization, agent and key.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectUniqueKey implements Serializable {

    private String organizationId;

    private String agentId;

    /**
     * Object type and name hash of the group, joined into one key.
     */
    private String uniqueKey;

    private String groupId;
}
