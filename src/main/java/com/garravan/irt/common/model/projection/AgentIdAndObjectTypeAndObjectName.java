package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a tracked object by agent, type and name (the agent may be left null).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentIdAndObjectTypeAndObjectName implements Serializable {

    private String agentId;

    private TrackedObjectType objectType;

    private String objectName;
}
