package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TrackedObject;

/**
 * CPI tracked object operations needed outside change tracking.
 */
public interface CpiObjectServiceFacade {

    /**
     * Marks the resources of the iFlow that are shared resources (script collections, value
     * mappings ... referenced from other packages) in their additional data.
     */
    void fillSharedResourceInformationForIFlowResources(TrackedObject iflowTrackedObject, String organizationId);
}
