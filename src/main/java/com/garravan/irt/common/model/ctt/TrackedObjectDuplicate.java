package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tracked object groups that stand for the same object (same agent, type and name hash).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectDuplicate implements Serializable {

    private String agentId;

    private TrackedObjectType objectType;

    private String hash;

    private List<String> groupIds;
}
