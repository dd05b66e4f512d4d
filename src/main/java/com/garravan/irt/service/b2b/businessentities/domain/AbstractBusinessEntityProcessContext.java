package com.garravan.irt.service.b2b.businessentities.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.progress.AbstractProcessContext;
import com.garravan.irt.service.b2b.businessentities.api.AbstractBusinessEntityRequest;

import lombok.ToString;

/**
 * State of a business entity process, kept in memory by BusinessEntityProcessManager.
 */
@ToString(callSuper = true)
public abstract class AbstractBusinessEntityProcessContext extends AbstractProcessContext<BusinessEntityProcessStage> {

    protected AbstractBusinessEntityProcessContext(String processId,
                                                   String organizationId,
                                                   BusinessEntityProcessStage stage,
                                                   RequestContext requestContext) {
        super(processId, organizationId, stage, requestContext);
    }

    public abstract AbstractBusinessEntityRequest getRequest();
}
