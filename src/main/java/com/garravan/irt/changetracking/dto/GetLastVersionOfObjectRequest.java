package com.garravan.irt.changetracking.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Names a tracked object by name, type and agent, to get its last version.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class GetLastVersionOfObjectRequest {

    private String objectName;
    private TrackedObjectType objectType;
    private String agentId;
}
