/*
 * Reads and maintains security content objects on the tenant through SecurityContentClient: user
 * credentials, OAuth2 client credentials and secure parameters. It also lists the locally tracked
 * security-content records for an agent. Each per-type operation switches on TrackedObjectType and
 * throws ApplicationException for any other type. Create, update and delete confirm their effect
 * by re-reading the object through getSecurityContentObjectWithDelay, throwing if it never appears
 * or never disappears. A null from getSecurityContentObject is treated throughout as "not on the
 * tenant". Payloads are serialized with the injected indenting JSON mapper.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.SecurityContentClient;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.OAuth2ClientCredentialsRequest;
import com.garravan.integration.cpi.entity.security.request.SecureParameterRequest;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.integration.cpi.entity.security.request.UserCredentialsRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.securitycontent.SecurityContentGarravanObject;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Slf4j
@Service
public class SecurityContentObjectsService implements SecurityContentObjectsServiceFacade {

    /**
     * Name count at which filtered lookup switches strategy. For example, 10 names means 10
     * parallel single-object calls, while 11 names means one full-list call filtered locally.
     */
    private static final int FETCH_THRESHOLD = 10;

    private final TrackedObjectDao trackedObjectDao;

    private final SecurityContentCredentialDao securityContentCredentialDao;

    private final SecurityContentClient securityContentClient;

    /**
     * The "jsonObjectMapperWithIndentOutput" bean, so the payload bytes from
     * getSecurityContentObjectPayload are indented JSON.
     */
    private final ObjectMapper jsonObjectMapper;

    public SecurityContentObjectsService(TrackedObjectDao trackedObjectDao,
                                         SecurityContentCredentialDao securityContentCredentialDao,
                                         SecurityContentClient securityContentClient,
                                         @Qualifier("jsonObjectMapperWithIndentOutput") ObjectMapper jsonObjectMapper) {
        this.trackedObjectDao = trackedObjectDao;
        this.securityContentCredentialDao = securityContentCredentialDao;
        this.securityContentClient = securityContentClient;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    /**
     * Restricts the search to the organization, the agent, the SECURITY_CONTENT registry and the
     * alive actual version. Output order follows the tracked-object search result. Example:
     * tracked objects A and B with credential rows only for B gives A with
     * hasInitializedCredentials false and B with true.
     */
    @Override
    public List<SecurityContentGarravanObject> getSecurityContentGarravanObjects(String agentId, String organizationId) {
        log.debug("#getSecurityContentGarravanObjects: agentId = {}, organizationId = {}", agentId, organizationId);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.SECURITY_CONTENT));
        trackedObjectSearchCriteria.useAliveActualVersion();

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);

        // A single batch query for all tracked-object ids replaces one query per object. Gathering
        // the matching ids into a set makes repeated credential rows for one object count once and
        // keeps each membership test cheap.
        List<SecurityContentCredential> securityContentCredentials = securityContentCredentialDao.selectByTrackedObjectIds(
                Utils.getValuesList(trackedObjects, AbstractEntity::getId)
        );
        Set<String> trackedObjectIdsHavingSecurityContentCredentials = Utils.getValuesSet(
                securityContentCredentials, SecurityContentCredential::getTrackedObjectId
        );

        List<SecurityContentGarravanObject> securityContentGarravanObjects = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            SecurityContentGarravanObject securityContentGarravanObject = SecurityContentGarravanObject.builder()
                    .trackedObjectId(trackedObject.getId())
                    .trackedObjectGroupId(trackedObject.getGroupId())
                    .agentId(trackedObject.getAgentId())
                    .name(trackedObject.getName())
                    .objectType(trackedObject.getObjectType())
                    .payloadId(trackedObject.getPayloadId())
                    .lastChangeDate(trackedObject.getLastChangeDate())
                    .changeBy(trackedObject.getChangeBy())
                    .hasInitializedCredentials(
                            trackedObjectIdsHavingSecurityContentCredentials.contains(trackedObject.getId())
                    ).build();
            securityContentGarravanObjects.add(securityContentGarravanObject);
        }
        return securityContentGarravanObjects;
    }

    /**
     * A null or empty name set means no filter, so every object of the type is returned.
     */
    @Override
    public List<SecurityContent> getSecurityContentObjects(RequestContext requestContext, TrackedObjectType objectType, Set<String> objectNames) {
        log.debug("#getSecurityContentObjects: objectType = {}, objectNames={}", objectType, objectNames);

        if (CollectionUtils.isEmpty(objectNames)) {
            List<SecurityContent> allSecurityContentObjects = getSecurityContentObjects(requestContext, objectType);
            log.debug("No filter provided, returning all {} SecurityContent objects for type {}", allSecurityContentObjects.size(), objectType);
            return allSecurityContentObjects;
        }

        // few names: fetch each one separately, otherwise load the whole list and filter it
        List<SecurityContent> securityContentObjects;
        if (objectNames.size() <= FETCH_THRESHOLD) {
            // Runs in a parallel stream. Any exception, including the ApplicationException for an
            // unsupported type, is wrapped in a new ApplicationException and fails the whole call.
            // Names whose lookup returns null are dropped, so the result can be shorter than
            // objectNames.
            securityContentObjects = objectNames.parallelStream()
                    .map(objectName -> {
                        try {
                            return getSecurityContentObject(requestContext, objectName, objectType);
                        } catch (Exception e) {
                            throw new ApplicationException("Error occurred while fetching securityContentObject: " + e.getMessage(), e);
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            log.debug("Fetched {} securityContentObjects, names={}", securityContentObjects.size(),
                    securityContentObjects.stream().map(SecurityContent::getName).collect(Collectors.toList()));
        } else {
            // Keeps only exact name matches. Requested names missing from the tenant are silently
            // absent from the result rather than reported.
            securityContentObjects = getSecurityContentObjects(requestContext, objectType).stream()
                    .filter(securityContent -> objectNames.contains(securityContent.getName()))
                    .collect(Collectors.toList());
            log.debug("Fetched all and filtered to {} securityContentObjects", securityContentObjects.size());
        }
        return securityContentObjects;
    }

    /**
     * Collects into a new list so the client's lists are copied. The boolean passed to
     * getUserCredentialsList applies only to user credentials.
     */
    @Override
    public List<SecurityContent> getSecurityContentObjects(RequestContext requestContext, TrackedObjectType objectType) {
        log.debug("#getSecurityContentObjects: objectType = {}", objectType);

        List<SecurityContent> securityContentObjects = new ArrayList<>();
        switch (objectType) {
            case USER_CREDENTIALS -> securityContentObjects.addAll(
                    securityContentClient.getUserCredentialsList(requestContext, true)
            );
            case OAUTH2_CLIENT_CREDENTIALS -> securityContentObjects.addAll(
                    securityContentClient.getOAuth2ClientCredentialsList(requestContext)
            );
            case SECURE_PARAMETER ->
                    securityContentObjects.addAll(securityContentClient.getSecureParameters(requestContext));
            default -> throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
        }
        return securityContentObjects;
    }

    /**
     * Returns whatever the client returns. The polling and filtering code here treats a null
     * result as the object being absent.
     */
    @Override
    public SecurityContent getSecurityContentObject(RequestContext requestContext, String name, TrackedObjectType objectType) {
        log.debug("#getSecurityContentObject: name = {}, objectType = {}", name, objectType);

        return switch (objectType) {
            case USER_CREDENTIALS -> securityContentClient.getUserCredentials(requestContext, name);
            case OAUTH2_CLIENT_CREDENTIALS -> securityContentClient.getOAuth2ClientCredentials(requestContext, name);
            case SECURE_PARAMETER -> securityContentClient.getSecureParameter(requestContext, name);
            default -> throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
        };
    }

    /**
     * The request must be the subtype matching objectType, such as UserCredentialsRequest for
     * USER_CREDENTIALS, otherwise the cast throws ClassCastException before any client call. The
     * name is read up front for the read-back afterwards.
     */
    @Override
    public SecurityContent createSecurityContentObject(
            RequestContext requestContext,
            SecurityContentRequest securityContentRequest,
            TrackedObjectType objectType
    ) {
        log.debug("#createSecurityContentObject: securityContentRequest = {}, objectType = {}", securityContentRequest, objectType);

        String securityContentObjectName = securityContentRequest.getName();

        switch (objectType) {
            case USER_CREDENTIALS -> securityContentClient.createUserCredentials(
                    requestContext, (UserCredentialsRequest) securityContentRequest
            );
            case OAUTH2_CLIENT_CREDENTIALS -> securityContentClient.createOAuth2ClientCredentials(
                    requestContext, (OAuth2ClientCredentialsRequest) securityContentRequest
            );
            case SECURE_PARAMETER -> securityContentClient.createSecureParameter(
                    requestContext, (SecureParameterRequest) securityContentRequest
            );
            default -> throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
        }

        // Polls until the new object is readable. A null after all retries means the create call
        // returned normally but the object never became visible, which is turned into an error.
        SecurityContent securityContent = getSecurityContentObjectWithDelay(requestContext, securityContentObjectName, objectType, false);
        if (securityContent == null) {
            throw new ApplicationException(String.format("Unexpected error: creation request didn't fail, but the object %s is still not found on the system", securityContentObjectName));
        } else {
            return securityContent;
        }
    }

    @Override
    public SecurityContent updateSecurityContentObject(
            RequestContext requestContext,
            SecurityContentRequest securityContentRequest,
            TrackedObjectType objectType
    ) {
        log.debug("#updateSecurityContentObject: securityContentRequest = {}, objectType = {}", securityContentRequest, objectType);

        String securityContentObjectName = securityContentRequest.getName();

        switch (objectType) {
            case USER_CREDENTIALS -> securityContentClient.updateUserCredentials(
                    requestContext,
                    (UserCredentialsRequest) securityContentRequest
            );
            case OAUTH2_CLIENT_CREDENTIALS -> securityContentClient.updateOAuth2ClientCredentials(
                    requestContext,
                    (OAuth2ClientCredentialsRequest) securityContentRequest
            );
            case SECURE_PARAMETER -> securityContentClient.updateSecureParameter(
                    requestContext,
                    (SecureParameterRequest) securityContentRequest
            );
            default -> throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
        }

        // Same read-back as for create. It confirms only that an object with this name exists, not
        // that the updated values are visible yet.
        SecurityContent securityContent = getSecurityContentObjectWithDelay(requestContext, securityContentObjectName, objectType, false);
        if (securityContent == null) {
            throw new ApplicationException(String.format("Unexpected error: update request didn't fail, but the object %s is still not found on the system", securityContentObjectName));
        } else {
            return securityContent;
        }
    }

    /**
     * Deletion is confirmed in reverse: the poll expects null, and an object still readable after
     * all retries causes the exception below.
     */
    @Override
    public void deleteSecurityContentObject(RequestContext requestContext,
                                            String securityContentObjectName,
                                            TrackedObjectType objectType) {
        log.debug("#deleteSecurityContentObject: securityContentObjectName = {}, objectType = {}", securityContentObjectName, objectType);

        switch (objectType) {
            case USER_CREDENTIALS -> securityContentClient.deleteUserCredentials(requestContext, securityContentObjectName);
            case OAUTH2_CLIENT_CREDENTIALS -> securityContentClient.deleteOAuth2ClientCredentials(requestContext, securityContentObjectName);
            case SECURE_PARAMETER -> securityContentClient.deleteSecureParameter(requestContext, securityContentObjectName);
            default -> throw new ApplicationException(String.format("Unexpected object type: %s", objectType));
        }
        SecurityContent securityContent = getSecurityContentObjectWithDelay(requestContext, securityContentObjectName, objectType, true);
        if (securityContent != null) {
            throw new ApplicationException(String.format("Unexpected error: deletion request didn't fail, but the object %s is still found on the system", securityContentObjectName));
        }
    }

    /**
     * Serializes the whole SecurityContent object. A serialization failure surfaces as
     * JacksonException to the caller.
     */
    @Override
    public byte[] getSecurityContentObjectPayload(SecurityContent securityContent) throws JacksonException {
        return jsonObjectMapper.writeValueAsBytes(securityContent);
    }

    // polls up to 120 times every 500 ms until the object appears (or disappears when expectNull is set)
    private SecurityContent getSecurityContentObjectWithDelay(RequestContext requestContext,
                                                              String securityContentObjectName,
                                                              TrackedObjectType objectType,
                                                              boolean expectNull) {
        // Each read happens before the sleep, so an object already in the expected state returns
        // without waiting. The worst case is 120 reads with 500 ms after each, about 60 s of
        // sleeping. On timeout the last read is returned: null for create or update, non-null for
        // delete, and the callers turn that into an exception.
        SecurityContent securityContentObject = null;
        for (int i = 1; i <= 120; i++) {
            securityContentObject = getSecurityContentObject(requestContext, securityContentObjectName, objectType);
            if (expectNull && securityContentObject == null) {
                return null;
            }
            if (!expectNull && securityContentObject != null) {
                return securityContentObject;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt during the pause ends polling with ApplicationException instead of
                // continuing to retry.
                throw new ApplicationException(e);
            }
        }
        return securityContentObject;
    }
}
