/*
 * Holds the state of one delete-business-entity run: the deletion request and the tracked objects
 * deleted so far, next to the process fields kept by the superclass. The title is fixed and does
 * not depend on the request.
 */
package com.garravan.irt.service.b2b.businessentities.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.service.b2b.businessentities.api.DeleteBusinessEntityRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class DeleteBusinessEntityProcessContext extends AbstractBusinessEntityProcessContext {

    private final DeleteBusinessEntityRequest request;

    @JsonIgnore
    private List<TrackedObjectShortInfo> deletedTrackedObjects = new ArrayList<>();

    public DeleteBusinessEntityProcessContext(String processId,
                                              String organizationId,
                                              BusinessEntityProcessStage stage,
                                              RequestContext requestContext,
                                              DeleteBusinessEntityRequest request) {
        super(processId, organizationId, stage, requestContext);
        this.request = request;
    }

    @Override
    public String getProcessTitle() {
        return "Partner Profile deletion process";
    }
}
