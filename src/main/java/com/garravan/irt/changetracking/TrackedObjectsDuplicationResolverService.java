package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resolves duplicates among the latest, not deleted Enterprise Services Repository objects of an
 * organization: the same object (agent, type, object id in its software component version) tracked
 * in more than one group. The group tracked first is kept; the latest versions of the others are
 * marked deleted and their tags move to the kept group.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsDuplicationResolverService {

    private final TrackedObjectDao trackedObjectDao;
    private final TagDao tagDao;

    @Transactional
    public void resolveDuplicates(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(organizationId);
        searchCriteria.setRegistryTypes(List.of(RegistryType.REPOSITORY));
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        Map<String, List<TrackedObject>> keyToObjects = trackedObjectDao.searchByCriteria(searchCriteria, batchMode).stream()
            .collect(Collectors.groupingBy(TrackedObjectsDuplicationResolverService::buildKey));
        int resolvedCount = 0;
        for (List<TrackedObject> objects : keyToObjects.values()) {
            List<TrackedObject> byGroup = objects.stream()
                .filter(object -> object.getGroupId() != null)
                .collect(Collectors.toMap(TrackedObject::getGroupId, object -> object, (first, second) -> first))
                .values().stream()
                .sorted(Comparator.comparing(TrackedObject::getCreationDate, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
            if (byGroup.size() < 2) {
                continue;
            }
            TrackedObject kept = byGroup.getFirst();
            for (TrackedObject duplicate : byGroup.subList(1, byGroup.size())) {
                log.info("{} {} is tracked twice (groups {} and {}); group {} is kept",
                    duplicate.getObjectType(), duplicate.getName(), kept.getGroupId(), duplicate.getGroupId(), kept.getGroupId());
                duplicate.setDeleted(true);
                trackedObjectDao.update(duplicate, batchMode);
                tagDao.repointTrackedObjectGroupId(duplicate.getGroupId(), kept.getGroupId(), batchMode);
                resolvedCount++;
            }
        }
        log.info("{} duplicates resolved for organization {}", resolvedCount, organizationId);
    }

    private static String buildKey(TrackedObject trackedObject) {
        String objectKey = StringUtils.isNotBlank(trackedObject.getExternalIdAndSwcId())
            ? trackedObject.getExternalIdAndSwcId()
            : trackedObject.getName() + "|" + Objects.toString(trackedObject.getSwcId(), "");
        return trackedObject.getAgentId() + "|" + trackedObject.getObjectType() + "|" + objectKey;
    }
}
