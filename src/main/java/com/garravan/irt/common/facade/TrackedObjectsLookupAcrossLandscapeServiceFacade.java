package com.garravan.irt.common.facade;

import com.garravan.irt.common.dto.request.LookupTrackedObjectsAcrossLandscapeRequest;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

/**
 * Finds the counterparts of tracked objects in the systems of a landscape.
 */
public interface TrackedObjectsLookupAcrossLandscapeServiceFacade {

    List<TrackedObject> lookupTrackedObjectsAcrossLandscape(String landscapeId, LookupTrackedObjectsAcrossLandscapeRequest request,
                                                           String organizationId, boolean applyNameMapping, boolean batchMode);
}
