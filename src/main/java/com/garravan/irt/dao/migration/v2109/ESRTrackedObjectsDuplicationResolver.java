package com.garravan.irt.dao.migration.v2109;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The same Enterprise Services Repository object (same agent, object type and external id with its
 * software component) tracked in more than one tracked object group is brought down to one group:
 * the tag links of the other groups move to it, and the other groups are deleted with their related
 * data. Runs before the unique key table is filled, so that each key gets exactly one group.
 */
@Slf4j
@Service
public class ESRTrackedObjectsDuplicationResolver extends DataMigration {

    private static final String PROPERTY_NAME = "esrTrackedObjectsDuplicationResolved";

    private final TrackedObjectDao trackedObjectDao;
    private final TagDao tagDao;
    private final TrackedObjectDeletionService trackedObjectDeletionService;

    public ESRTrackedObjectsDuplicationResolver(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            TrackedObjectDao trackedObjectDao,
            TagDao tagDao,
            TrackedObjectDeletionService trackedObjectDeletionService) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.tagDao = tagDao;
        this.trackedObjectDeletionService = trackedObjectDeletionService;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .registryTypes(List.of(RegistryType.REPOSITORY))
            .isLastObjects(true)
            .build();

        // The latest version of each group stands for the group; groups whose latest versions share
        // agent, type and object identity are duplicates of one another.
        Map<String, List<TrackedObject>> latestVersionsByIdentity = new LinkedHashMap<>();
        for (TrackedObject trackedObject : trackedObjectDao.searchByCriteria(searchCriteria, batchMode)) {
            String objectIdentity = StringUtils.defaultIfEmpty(trackedObject.getExternalIdAndSwcId(), trackedObject.getExternalId());
            if (StringUtils.isEmpty(objectIdentity) || trackedObject.getGroupId() == null) {
                continue;
            }
            String key = String.join("|", trackedObject.getAgentId(), String.valueOf(trackedObject.getObjectType()), objectIdentity);
            latestVersionsByIdentity.computeIfAbsent(key, k -> new ArrayList<>()).add(trackedObject);
        }

        List<String> abandonedGroupIds = new ArrayList<>();
        for (List<TrackedObject> latestVersions : latestVersionsByIdentity.values()) {
            List<String> groupIds = latestVersions.stream().map(TrackedObject::getGroupId).distinct().toList();
            if (groupIds.size() <= 1) {
                continue;
            }
            String canonicalGroupId = resolveCanonicalGroupId(latestVersions);
            for (String groupId : groupIds) {
                if (Objects.equals(groupId, canonicalGroupId)) {
                    continue;
                }
                // Tags are copied to the kept group before the duplicate group and its links go.
                tagDao.repointTrackedObjectGroupId(groupId, canonicalGroupId, batchMode);
                abandonedGroupIds.add(groupId);
            }
        }

        if (!abandonedGroupIds.isEmpty()) {
            trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsByGroupIds(abandonedGroupIds, organizationId, batchMode);
        }
        log.info("{}: {} duplicate ESR tracked object groups deleted", PROPERTY_NAME, abandonedGroupIds.size());
    }

    /**
     * The group kept: the one whose latest version is not deleted, then the most recently changed
     * one; ties go to the smaller group id, so the choice is the same on every run.
     */
    private static String resolveCanonicalGroupId(List<TrackedObject> latestVersions) {
        return latestVersions.stream()
            .min(Comparator.comparing(TrackedObject::isDeleted)
                .thenComparing(TrackedObject::getLastChangeDate, Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(TrackedObject::getGroupId))
            .map(TrackedObject::getGroupId)
            .orElseThrow();
    }
}
