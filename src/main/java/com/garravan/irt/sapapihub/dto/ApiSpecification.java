package com.garravan.irt.sapapihub.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An API (artifact) of a content package of the SAP API Business Hub.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ApiSpecification {

    private String technicalName;
    private String displayName;
    private String version;
    private String type;
    private String description;
    private String packageTechnicalName;
    private TrackedObjectType trackedObjectType;
}
