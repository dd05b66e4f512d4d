package com.garravan.irt.devops.transport.transportprocess.domain.apimgmt;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An API Management object (API proxy or key value map) a transport process put on or removed
 * from the target system, by its name there.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TransportedApiManagementObject extends TransportedObject {

    private String name;

    private TrackedObjectType objectType;

    public TransportedApiManagementObject(String name, TrackedObjectType objectType) {
        this.name = name;
        this.objectType = objectType;
    }
}
