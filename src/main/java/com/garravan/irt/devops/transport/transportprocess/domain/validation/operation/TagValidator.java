package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TagDao;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Warns about objects of a transport that carry the validation tag of one of the landscape's
 * items: the tag marks objects that need attention before they reach that system.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TagValidator {

    private final TagDao tagDao;

    public void createWarningsIfObjectsAreLinkedWithLandscapeValidationTags(Transport transport, boolean batchMode) {
        Map<String, LandscapeItem> tagIdToLandscapeItem = transport.getLandscape().getLandscapeItems().stream()
            .filter(landscapeItem -> landscapeItem.getTagId() != null)
            .collect(Collectors.toMap(LandscapeItem::getTagId, landscapeItem -> landscapeItem, (first, second) -> first));
        if (tagIdToLandscapeItem.isEmpty()) {
            return;
        }
        List<TransportItem> sourceTransportItems = transport.getSourceTransportItems().stream()
            .filter(transportItem -> transportItem.getTrackedObject() != null)
            .collect(Collectors.toList());
        List<String> groupIds = sourceTransportItems.stream()
            .map(transportItem -> transportItem.getTrackedObject().getGroupId())
            .filter(Objects::nonNull)
            .distinct()
            .collect(Collectors.toList());
        if (groupIds.isEmpty()) {
            return;
        }
        Map<String, Set<String>> groupIdToValidationTagIds = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(groupIds, batchMode)
            .stream()
            .filter(link -> tagIdToLandscapeItem.containsKey(link.getTagId()))
            .collect(Collectors.groupingBy(TagToTrackedObjectGroupLink::getTrackedObjectGroupId,
                Collectors.mapping(TagToTrackedObjectGroupLink::getTagId, Collectors.toSet())));
        for (TransportItem sourceTransportItem : sourceTransportItems) {
            Set<String> tagIds = groupIdToValidationTagIds.get(sourceTransportItem.getTrackedObject().getGroupId());
            if (tagIds == null) {
                continue;
            }
            for (String tagId : tagIds) {
                sourceTransportItem.getDeserializedAdditionalData().getValidationWarnings().add(String.format(
                    "%s is linked with the validation tag of %s",
                    sourceTransportItem.getTrackedObject().getName(), tagIdToLandscapeItem.get(tagId).getSystemDescription()
                ));
            }
        }
    }
}
