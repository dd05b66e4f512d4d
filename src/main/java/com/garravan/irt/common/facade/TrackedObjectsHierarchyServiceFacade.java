package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Set;

/**
 * Walks the links between tracked objects.
 */
public interface TrackedObjectsHierarchyServiceFacade {

    List<TrackedObject> findTrackedObjectsInHierarchy(TrackedObject trackedObject,
                                                      Set<String> alreadyCheckedObjects,
                                                      List<TrackedObjectType> neededTrackedObjectTypes,
                                                      List<TrackedObjectType> allowedTrackedObjectTypes,
                                                      List<TrackedObjectType> notAllowedTrackedObjectTypes,
                                                      List<TrackedObject> fileTransportTrackedObjectsHavingOnlyPhantomLinks,
                                                      boolean batchMode);
}
