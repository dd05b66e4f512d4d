package com.garravan.irt.common.dto.license;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One object for which a licence is requested.
 */
@Getter
@Setter
@ToString
public class RequestObjectLicenseDto {

    private String agentId;
    private String trackedObjectId;
    private String objectName;
    private TrackedObjectType objectType;
}
