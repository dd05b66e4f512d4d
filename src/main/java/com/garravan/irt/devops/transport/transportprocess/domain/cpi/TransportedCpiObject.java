/*
 * Holds the identity of one transported CPI artifact on top of the shared TransportedObject data:
 * its technical name, its package's technical name and its tracked object type. Lombok generates
 * getters and setters for all four fields.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.cpi;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TransportedCpiObject extends TransportedObject {

    private String technicalName;

    private String packageTechnicalName;

    private TrackedObjectType objectType;

    private boolean synchronizeEntirePackage;

    public TransportedCpiObject(String technicalName, String packageTechnicalName, TrackedObjectType objectType) {
        this.technicalName = technicalName;
        this.packageTechnicalName = packageTechnicalName;
        this.objectType = objectType;
    }

    /**
     * This constructor leaves packageTechnicalName null, so code reading it must handle an
     * artifact without a package.
     */
    public TransportedCpiObject(String technicalName, TrackedObjectType objectType) {
        this.technicalName = technicalName;
        this.objectType = objectType;
    }

}
