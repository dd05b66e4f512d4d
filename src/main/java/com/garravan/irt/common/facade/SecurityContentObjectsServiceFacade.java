/*
 * Declares operations on security content objects of a given tracked object type. Each object
 * operation takes the request context that carries the target connection: list, look up by id,
 * create, update, delete and serialize to bytes, plus listing the objects the tool created for an
 * agent within an organization.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.irt.common.dto.securitycontent.SecurityContentGarravanObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Set;

import tools.jackson.core.JacksonException;

public interface SecurityContentObjectsServiceFacade {

    /**
     * Lists every object of the given type, without a name filter.
     */
    List<SecurityContent> getSecurityContentObjects(RequestContext requestContext, TrackedObjectType securityContentType);

    /**
     * The objects of the type with the given names; all objects of the type for an empty set.
     */
    List<SecurityContent> getSecurityContentObjects(RequestContext requestContext, TrackedObjectType securityContentType, Set<String> objectNames);

    SecurityContent getSecurityContentObject(RequestContext requestContext, String securityContentId, TrackedObjectType securityContentType);

    /**
     * Create and update take the same request type; update receives no separate id, so the target
     * object has to be identified through the request itself.
     */
    SecurityContent createSecurityContentObject(RequestContext requestContext, SecurityContentRequest securityContentRequest, TrackedObjectType securityContentType);

    SecurityContent updateSecurityContentObject(RequestContext requestContext, SecurityContentRequest securityContentRequest, TrackedObjectType securityContentType);

    void deleteSecurityContentObject(RequestContext requestContext, String securityContentId, TrackedObjectType securityContentType);

    /**
     * Serialization can fail with a JacksonException, which callers have to handle or propagate.
     */
    byte[] getSecurityContentObjectPayload(SecurityContent securityContent) throws JacksonException;


    /**
     * The security content objects the tool created on the agent's tenant.
     */
    List<SecurityContentGarravanObject> getSecurityContentGarravanObjects(String agentId, String organizationId);
}
