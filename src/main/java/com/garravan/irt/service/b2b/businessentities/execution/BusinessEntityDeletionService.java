/*
 * Looks up the tracked objects for the partner profiles named in a deletion request, stores a
 * name-and-type summary of them in the process context, and then passes the context and the found
 * objects to the business-entity client. The context arrives as the Camel message body, and the
 * lookup and the client call both run inside the Spring transaction opened on the public method.
 */
package com.garravan.irt.service.b2b.businessentities.execution;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.b2b.businessentities.api.DeleteBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.domain.DeleteBusinessEntityProcessContext;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityDeletionService {

    private final BusinessEntityClient businessEntityClient;
    private final TrackedObjectDao trackedObjectDao;

    @Transactional
    public void deleteBusinessEntity(@Body DeleteBusinessEntityProcessContext businessEntityProcessContext) {
        log.debug("#deleteBusinessEntity: businessEntityProcessContext = {}", businessEntityProcessContext);

        DeleteBusinessEntityRequest request = businessEntityProcessContext.getRequest();
        List<TrackedObject> partnerProfileTrackedObjects = findPartnerProfileTrackedObjects(
            request.getAgentId(), request.getPartnerProfileIds(), request.getOrganizationId()
        );
        // The summary is stored before the client call, so the context handed to the client
        // already carries it.
        businessEntityProcessContext.setDeletedTrackedObjects(toShortInfos(partnerProfileTrackedObjects));

        businessEntityClient.deleteBusinessEntity(businessEntityProcessContext, partnerProfileTrackedObjects);
    }

    private List<TrackedObject> findPartnerProfileTrackedObjects(
        String agentId,
        List<String> partnerProfileTrackedObjectIds,
        String organizationId
    ) {
        // The search is scoped to the request's organization and agent, to the given ids, and to
        // the two cloud partner types only. It also uses the alive actual version.
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria
            .builder(organizationId)
            .agentId(agentId)
            .trackedObjectIds(partnerProfileTrackedObjectIds)
            .objectTypes(
                List.of(
                    TrackedObjectType.CLOUD_TRADING_PARTNER, TrackedObjectType.CLOUD_COMMUNICATION_PARTNER
                )
            )
            .useAliveActualVersion()
            .build();
        return trackedObjectDao.searchByCriteria(searchCriteria);
    }

    /**
     * Keeps only the name and object type of each tracked object, in the order the search returned
     * them. Stream.toList yields an unmodifiable list.
     */
    private static List<TrackedObjectShortInfo> toShortInfos(List<TrackedObject> trackedObjects) {
        return trackedObjects
            .stream()
            .map(
                trackedObject -> TrackedObjectShortInfo.builder()
                    .name(trackedObject.getName())
                    .trackedObjectType(trackedObject.getObjectType())
                    .build()
            )
            .toList();
    }

}
