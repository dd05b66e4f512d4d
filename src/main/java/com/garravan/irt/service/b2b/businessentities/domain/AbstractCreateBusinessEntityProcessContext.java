package com.garravan.irt.service.b2b.businessentities.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.service.b2b.businessentities.api.AbstractCreateBusinessEntityRequest;

import lombok.ToString;

/**
 * State of a process that creates a business entity or its communications.
 */
@ToString(callSuper = true)
public abstract class AbstractCreateBusinessEntityProcessContext extends AbstractBusinessEntityProcessContext {

    protected AbstractCreateBusinessEntityProcessContext(String processId,
                                                         String organizationId,
                                                         BusinessEntityProcessStage stage,
                                                         RequestContext requestContext) {
        super(processId, organizationId, stage, requestContext);
    }

    @Override
    public abstract AbstractCreateBusinessEntityRequest getRequest();
}
