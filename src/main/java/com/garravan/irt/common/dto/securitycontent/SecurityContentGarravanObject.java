package com.garravan.irt.common.dto.securitycontent;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A tracked security content object of an agent, with whether credentials were stored for it.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecurityContentGarravanObject {

    private String trackedObjectId;
    private String trackedObjectGroupId;
    private String agentId;
    private String name;
    private TrackedObjectType objectType;
    private String payloadId;
    private Date lastChangeDate;
    private String changeBy;
    private boolean hasInitializedCredentials;
}
