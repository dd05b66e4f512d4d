/*
 * Builds the list of version pairs used to synchronize the security content objects of one tracked
 * object type for an agent. The public method applies the optional filter. It then fetches the
 * current objects through the security content service, using a request context created for the
 * agent. It also loads the latest registered tracked objects and keys them by name. The private
 * helper turns each fetched object into a new tracked object version, pairs it with the name map,
 * attaches a serialized payload, and finally passes the full list and the map to the pair factory
 * for not-found objects.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.SecurityContentObjectsService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;

@Slf4j
@Service
@RequiredArgsConstructor
public class SecurityContentTrackedObjectTypeSynchronizationService {

    private final TrackedObjectDao trackedObjectDao;
    private final RequestContextCreationService requestContextCreationService;
    private final SecurityContentObjectsService securityContentObjectsService;

    /**
     * Returns an empty list, with no remote call and no database search, when the filter says this
     * type is skipped. With a null filter the name set stays empty and is passed unchanged to both
     * the remote query and the database search, so both see the same name restriction.
     */
    public List<ObjectVersionsPair> prepareSecurityContentObjectsForSync(
        Agent agent,
        TrackedObjectType trackedObjectType,
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter
    ) {
        log.debug("#prepareSecurityContentObjectsForSync: agent = {}, trackedObjectType = {}", agent, trackedObjectType);

        boolean batchMode = false;
        Set<String> objectNamesToSynchronize = new HashSet<>();
        if (cpiTrackedObjectsSynchronizationFilter != null) {
            if (cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(trackedObjectType)) {
                log.debug(
                    "preparing of Security content objects will be skipped for type {}: cpiTrackedObjectsSynchronizationFilter: {}",
                    trackedObjectType,
                    cpiTrackedObjectsSynchronizationFilter
                );
                return new ArrayList<>();
            }
            // Only the names the filter holds for this type are taken, and the set drops
            // duplicates before they reach either query.
            objectNamesToSynchronize.addAll(cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(trackedObjectType));
        }
        // The context is created only after the skip check, so a skipped type never causes a
        // context to be created.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        List<SecurityContent> securityContentObjects = securityContentObjectsService.getSecurityContentObjects(
            requestContext,
            trackedObjectType,
            objectNamesToSynchronize
        );

        // Keys are tracked object names. Collectors.toMap throws IllegalStateException if two
        // returned objects share a name, so the search must yield at most one object per name.
        Map<String, TrackedObject> lastRegisteredVersionsMap = trackedObjectDao
            .searchByCriteria(
                TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
                    trackedObjectType,
                    objectNamesToSynchronize,
                    agent.getId(),
                    agent.getOrganizationId()
                ),
                false
            )
            .stream()
            .collect(Collectors.toMap(TrackedObject::getName, Function.identity()));

        return createObjectVersionsPairs(
            securityContentObjects,
            trackedObjectType,
            lastRegisteredVersionsMap,
            agent
        );
    }

    /**
     * Produces one pair per fetched object, in fetch order, then hands the list together with the
     * name map to the pair factory for not-found objects.
     */
    private List<ObjectVersionsPair> createObjectVersionsPairs(
        List<SecurityContent> securityContentObjects,
        TrackedObjectType trackedObjectType,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Agent agent
    ) {
        List<ObjectVersionsPair> preparedObjectVersionsPairs = new ArrayList<>();
        for (SecurityContent securityContent : securityContentObjects) {
            TrackedObject newTrackedObjectVersion = SecurityContentTrackedObjectsFactory.createSecurityContentTrackedObject(
                securityContent,
                trackedObjectType,
                agent
            );
            ObjectVersionsPair objectVersionsPair = ObjectVersionsPairFactory.buildObjectVersionsPair(
                lastRegisteredVersionsMap,
                newTrackedObjectVersion
            );
            // The pair is added before the payload is built, so a payload failure still leaves the
            // pair in the result. It is marked by its error message rather than dropped.
            preparedObjectVersionsPairs.add(objectVersionsPair);
            try {
                byte[] securityContentObjectPayload = securityContentObjectsService.getSecurityContentObjectPayload(securityContent);
                BlobStoreEntry blobStoreEntry = SecurityContentTrackedObjectsFactory.createBlobStoreEntryForSecurityContent(securityContent, securityContentObjectPayload, agent.getOrganizationId());
                // The payload id and entry are set only when serialization succeeds. On the catch
                // path the new version carries neither.
                newTrackedObjectVersion.setPayloadId(blobStoreEntry.getId());
                newTrackedObjectVersion.setPayloadEntry(blobStoreEntry);
            } catch (JacksonException ex) {
                log.error("Can't create payload for security content tracked object: {}. Error: {}", securityContent, ex);
                objectVersionsPair.setErrorMessage(ExceptionUtils.getMessage(ex));
            }
        }

        // Runs after the loop, so the factory sees pairs for every fetched object, including those
        // that carry a payload error.
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(preparedObjectVersionsPairs, lastRegisteredVersionsMap);

        return preparedObjectVersionsPairs;
    }

}
