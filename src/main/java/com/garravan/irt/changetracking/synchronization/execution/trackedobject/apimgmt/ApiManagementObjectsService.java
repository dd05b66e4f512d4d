package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads the tracked objects of API Management stored for an agent.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiManagementObjectsService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * The inner objects (endpoints, policies, resources, documentation) linked to a version of an
     * API proxy; none for a proxy that is not stored.
     */
    public List<TrackedObject> getInnerTrackedObjectsForApiProxy(Agent agent, TrackedObject apiProxy, boolean batchMode) {
        if (apiProxy == null || apiProxy.getId() == null) {
            return new ArrayList<>();
        }
        log.trace("#getInnerTrackedObjectsForApiProxy: agent={}, apiProxy={}", agent.getSystemId(), apiProxy.getName());
        return new ArrayList<>(trackedObjectDao.getChildObjectsByIdsAndObjectTypes(
            List.of(apiProxy.getId()),
            TrackedObjectType.getApiManagementResourceObjectTypes(),
            batchMode
        ));
    }
}
