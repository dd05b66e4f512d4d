/*
 * Holds the state of one create-business-entity run: the incoming request with its components,
 * plus the id of the entity once it exists. The process fields are passed up to the superclass.
 * The process title is derived from the request's tracked object type.
 */
package com.garravan.irt.service.b2b.businessentities.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.service.b2b.businessentities.api.CreateBusinessEntityWithComponentsRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class BusinessEntityProcessContext extends AbstractCreateBusinessEntityProcessContext {

    private final CreateBusinessEntityWithComponentsRequest request;
    /**
     * Starts null. Lombok gives this field a setter so a later step can record the new id, while
     * the final request field gets only a getter.
     */
    private String createdBusinessEntityId;

    public BusinessEntityProcessContext(String processId,
                                        String organizationId,
                                        BusinessEntityProcessStage stage,
                                        RequestContext requestContext,
                                        CreateBusinessEntityWithComponentsRequest request) {
        super(processId, organizationId, stage, requestContext);
        this.request = request;
    }

    @Override
    public String getProcessTitle() {
        String processTitle;
        // Maps each supported tracked object type to its title; for example, CLOUD_SUBSIDIARY
        // yields "Subsidiary creation process".
        switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER:
                processTitle = "Trading partner creation process";
                break;
            case CLOUD_COMMUNICATION_PARTNER:
                processTitle = "Communication partner creation process";
                break;
            case CLOUD_SUBSIDIARY:
                processTitle = "Subsidiary creation process";
                break;
            default:
                // Any other type fails here instead of returning a null title. A null type throws
                // NullPointerException from the enum switch itself.
                throw new IllegalStateException("Unexpected value: " + request.getTrackedObjectType());
        }
        return processTitle;
    }
}
