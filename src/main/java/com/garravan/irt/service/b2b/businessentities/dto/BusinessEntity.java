/*
 * Flat record of one business entity as placed in search results and filtered by
 * BusinessEntitySearchCriteria.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BusinessEntity {

    private TrackedObjectType trackedObjectType;
    private String externalId;
    private String trackedObjectId;
    private String trackedObjectGroupId;
    private String name;
    private String shortName;
    private String url;
    private String certificateStatus;
    private String country;
    private String createdBy;
    private Date createdDate;
    private String lastModifiedBy;
    private Date lastModifiedDate;
    private String parentCompanyId;

    /**
     * Derived from trackedObjectType instead of stored, so it always agrees with the type. It
     * throws NullPointerException when the type is unset.
     */
    public String getTrackedObjectTypeTitle() {
        return trackedObjectType.getTitle();
    }

}
