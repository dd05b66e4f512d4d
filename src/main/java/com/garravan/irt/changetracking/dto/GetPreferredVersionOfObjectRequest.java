package com.garravan.irt.changetracking.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Names a tracked object by name (or external id) and type on an agent; with an external version
 * id that exact version is wanted, else the current one.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class GetPreferredVersionOfObjectRequest {

    private String objectName;
    private TrackedObjectType objectType;
    private String agentId;
    private String externalId;
    private String externalVersionId;
}
