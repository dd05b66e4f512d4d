package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.execution.DeploymentService;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Resolves the dependencies between runtime artifacts from the links between tracked objects,
 * taking the latest, not deleted version of each linked object that is a runtime artifact (a type
 * DeploymentService deploys); the other linked objects, such as an iFlow's configuration and its
 * scripts, mappings and schemas, are no dependencies.
 */
@Slf4j
@DomainService
@RequiredArgsConstructor
public class RuntimeArtifactDependenciesResolver {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * Deploying needs everything the selected artifacts use: all children, transitively, and the
     * direct parents of each selected artifact.
     */
    public RuntimeArtifactDependencies prepareForDeploy(List<TrackedObject> selectedTrackedObjects, String organizationId) {
        return new RuntimeArtifactDependencies(
            resolveParents(selectedTrackedObjects, organizationId),
            resolveAllChildren(selectedTrackedObjects, organizationId)
        );
    }

    /**
     * Undeploying needs the artifacts that use the selected ones: their direct parents.
     */
    public RuntimeArtifactDependencies prepareForUndeploy(List<TrackedObject> selectedTrackedObjects, String organizationId) {
        return new RuntimeArtifactDependencies(
            resolveParents(selectedTrackedObjects, organizationId),
            new HashMap<>()
        );
    }

    private Map<String, Set<TrackedObject>> resolveParents(List<TrackedObject> trackedObjects, String organizationId) {
        Map<String, Set<TrackedObject>> parentsByTrackedObjectId = new HashMap<>();
        for (TrackedObject trackedObject : trackedObjects) {
            List<String> parentIds = trackedObjectDao.getAllParentLinksByObjectId(trackedObject.getId(), false);
            parentsByTrackedObjectId.put(trackedObject.getId(), new LinkedHashSet<>(findLatest(parentIds, organizationId)));
        }
        return parentsByTrackedObjectId;
    }

    private Map<String, Set<TrackedObject>> resolveAllChildren(List<TrackedObject> trackedObjects, String organizationId) {
        Map<String, Set<TrackedObject>> allChildrenByTrackedObjectId = new HashMap<>();
        for (TrackedObject trackedObject : trackedObjects) {
            Set<TrackedObject> allChildren = new LinkedHashSet<>();
            Set<String> visited = new HashSet<>();
            visited.add(trackedObject.getId());
            Deque<String> toVisit = new ArrayDeque<>(List.of(trackedObject.getId()));
            while (!toVisit.isEmpty()) {
                String currentId = toVisit.poll();
                for (TrackedObject child : findLatest(trackedObjectDao.getAllChildLinksByObjectId(currentId, false), organizationId)) {
                    if (visited.add(child.getId())) {
                        allChildren.add(child);
                        toVisit.add(child.getId());
                    }
                }
            }
            allChildrenByTrackedObjectId.put(trackedObject.getId(), allChildren);
        }
        return allChildrenByTrackedObjectId;
    }

    private List<TrackedObject> findLatest(List<String> trackedObjectIds, String organizationId) {
        if (trackedObjectIds == null || trackedObjectIds.isEmpty()) {
            return new ArrayList<>();
        }
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        criteria.setIsDeleted(false);
        criteria.setObjectTypes(DeploymentService.DEPENDENT_OBJECT_TO_DEPLOY_ORDERED);
        return trackedObjectDao.searchByCriteria(criteria, false);
    }
}
