package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Objects to look up in every system of a landscape, by tracked object id or by type and name.
 */
@Getter
@Setter
@ToString
public class LookupTrackedObjectsAcrossLandscapeRequest {

    private List<String> trackedObjectIds = new ArrayList<>();
    private TrackedObjectType objectType;
    private List<String> objectNames = new ArrayList<>();
}
