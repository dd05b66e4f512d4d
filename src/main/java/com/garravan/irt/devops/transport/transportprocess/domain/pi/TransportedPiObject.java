package com.garravan.irt.devops.transport.transportprocess.domain.pi;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A PI/PO Integration Directory or ESR object that a transport process wrote to the target system,
 * named as its tracked object is named.
 */
@Getter
@Setter
public class TransportedPiObject extends TransportedObject {

    private String objectName;

    private TrackedObjectType objectType;

    public TransportedPiObject(String objectName, TrackedObjectType objectType) {
        this.objectName = objectName;
        this.objectType = objectType;
    }
}
