package com.garravan.irt.service.b2b.businessentities.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.service.b2b.businessentities.api.CreateCommunicationsBusinessEntityRequest;

import lombok.Getter;
import lombok.ToString;

/**
 * State of a process that adds communications to the systems of an existing business entity.
 */
@Getter
@ToString(callSuper = true)
public class CreateCommunicationsProcessContext extends AbstractCreateBusinessEntityProcessContext {

    private final CreateCommunicationsBusinessEntityRequest request;

    public CreateCommunicationsProcessContext(String processId,
                                              String organizationId,
                                              BusinessEntityProcessStage stage,
                                              RequestContext requestContext,
                                              CreateCommunicationsBusinessEntityRequest request) {
        super(processId, organizationId, stage, requestContext);
        this.request = request;
    }

    @Override
    public String getProcessTitle() {
        return "Communications creation process";
    }
}
