/*
 * Fills derived, non-persisted fields on TrackedObject instances that callers pass in: tags
 * resolved through group links, the payload blob entry, the SWC used in a link, the
 * across-landscapes and multi-version flags, UI titles, CPI message mapping names and linked iFlow
 * configurations. Each public method changes the given objects in place and returns nothing. Tag,
 * landscape and blob data come from the three DAOs. The technical-tag check reads the tags already
 * on each object, and the multi-version flag reads the across-landscapes flag, which
 * fillAdditionalInformationForUI computes first.
 */
package com.garravan.irt.dao.initialization;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TagDao;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
@RequiredArgsConstructor
@Slf4j
public class TrackedObjectModelInitializationService {

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TagDao tagDao;
    private final LandscapeDao landscapeDao;

    /**
     * Uses two queries for the whole list: links by group id, then tags by the linked tag ids
     * within the organization. The tags are appended to each object's existing tag collection.
     */
    public void initTags(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        List<String> groupIds = Utils.getValuesList(trackedObjects, TrackedObject::getGroupId);
        List<TagToTrackedObjectGroupLink> links = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(groupIds, batchMode);
        Map<String, List<String>> groupIdToTagIds = Utils.buildMultiValueMapFromList(links, TagToTrackedObjectGroupLink::getTrackedObjectGroupId, TagToTrackedObjectGroupLink::getTagId);
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        tagSearchCriteria.setTagIds(Utils.getValuesList(links, TagToTrackedObjectGroupLink::getTagId));
        List<Tag> tags = tagDao.searchByCriteria(tagSearchCriteria, batchMode);
        Map<String, Tag> tagMap = Utils.buildIdToObjectMap(tags, AbstractEntity::getId);

        for (TrackedObject trackedObject : trackedObjects) {
            // An object whose group has no links gets no new tags.
            List<String> tagIdsRelatedToTrackedObject = groupIdToTagIds.getOrDefault(trackedObject.getGroupId(), Collections.emptyList());
            for (String tagId : tagIdsRelatedToTrackedObject) {
                trackedObject.getTags().add(tagMap.get(tagId));
            }

            // The count is taken after appending, so it includes any tags the object already held.
            trackedObject.setTagsCount(trackedObject.getTags().size());
        }
    }

    public void initPayload(TrackedObject trackedObject) {
        initPayload(trackedObject, false);
    }

    public void initPayload(TrackedObject trackedObject, boolean batchMode) {
        // A null object or a missing payload id leaves the object unchanged.
        if (trackedObject == null || trackedObject.getPayloadId() == null) {
            return;
        }
        // The blob is looked up by both the payload id and the object's own organization id.
        trackedObject.setPayloadEntry(blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode));
    }

    public void initSwcUsedInTheLinkedIfItWasSubstitutedWithOriginalSwcOnSynchronization(
        TrackedObject trackedObject,
        Map<String, String> swcIdToSwcNameMap
    ) {
        // Transport object types match children by external version id; all other types match by
        // external id.
        boolean transportObjectType = TrackedObjectType.getTransportObjectTypes().contains(trackedObject.getObjectType());
        for (TrackedObject child : trackedObject.getChildObjects()) {
            // The set comes from the parent, so every child at this level is checked against the
            // same parent set.
            Set<String> linkedTrackedObjectExternalVersionAndSwcIds = trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds();

            String linkedSwcId = null;

            // If the child's exact combined key is in the set, neither branch runs and the child
            // is left unchanged.
            if (transportObjectType && !linkedTrackedObjectExternalVersionAndSwcIds.contains(child.getExternalVersionIdAndSwcId())) {
                linkedSwcId = getLinkedSwcIdByExternalVersionId(child, linkedTrackedObjectExternalVersionAndSwcIds);
            } else if (!transportObjectType && !linkedTrackedObjectExternalVersionAndSwcIds.contains(child.getExternalIdAndSwcId())) {
                linkedSwcId = getLinkedSwcIdByExternalId(child, linkedTrackedObjectExternalVersionAndSwcIds);
            }

            // The literal "null" counts as no SWC, so an entry like "v1|null" sets nothing.
            if (linkedSwcId != null && !linkedSwcId.equals("null")) {
                String linkedSwcName = swcIdToSwcNameMap.get(linkedSwcId);
                // Shows the SWC name when the map has one, otherwise the raw SWC id.
                child.setSwcUsedInTheLink(linkedSwcName != null ? linkedSwcName : linkedSwcId);
            }

            // Recurses with the child as the new parent, so each level is checked against its own
            // parent's linked set.
            initSwcUsedInTheLinkedIfItWasSubstitutedWithOriginalSwcOnSynchronization(child, swcIdToSwcNameMap);
        }
    }

    public void fillCanHaveVersionsAcrossLandscapesProperty(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        Set<String> agentIds = trackedObjects.stream()
            .map(TrackedObject::getAgentId)
            .collect(Collectors.toSet());
        Set<String> agentIdsRelatedToNoneCompositeLandscapes = new HashSet<>();
        Map<String, Set<String>> agentIdToTechnicalTagIdsMap = new HashMap<>();
        // Makes two DAO calls per distinct agent, so the cost grows with the number of agents, not
        // objects.
        for (String agentId : agentIds) {
            if (!landscapeDao.getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(agentId, organizationId).isEmpty()) {
                agentIdsRelatedToNoneCompositeLandscapes.add(agentId);
            }

            // Selects non-archived landscapes that carry a composite landscape id, for this agent.
            LandscapeSearchCriteria searchCriteria = LandscapeSearchCriteria.builder(organizationId)
                .agentId(agentId)
                .compositeLandscapeIdIsNotEmpty(true)
                .archived(false)
                .build();

            // Merges the tag ids of all items across those landscapes. An agent gets a map entry
            // only if at least one landscape matches; a landscape with no items adds an empty set.
            landscapeDao.searchByCriteria(searchCriteria, batchMode).forEach(
                landscape -> agentIdToTechnicalTagIdsMap
                    .computeIfAbsent(agentId, k -> new HashSet<>())
                    .addAll(
                        landscape.getLandscapeItems().stream()
                            .map(LandscapeItem::getTagId)
                            .collect(Collectors.toSet())
                    )
            );
        }

        for (TrackedObject trackedObject : trackedObjects) {
            // The checks run in priority order. Excluded object types are always false. Agents
            // with a non-composite landscape are true. Otherwise the result depends on shared
            // tags. For example, an agent whose composite landscape items carry tags {t1,t2} gives
            // true for an object tagged t2 and false for one tagged t3.
            if (TrackedObjectType.objectTypesThatDontSupportVersionsAcrossLandscapes().contains(trackedObject.getObjectType())) {
                trackedObject.setCanHaveVersionsAcrossLandscapes(false);
            } else if (agentIdsRelatedToNoneCompositeLandscapes.contains(trackedObject.getAgentId())) {
                trackedObject.setCanHaveVersionsAcrossLandscapes(true);
            } else if (agentIdToTechnicalTagIdsMap.containsKey(trackedObject.getAgentId())) {
                trackedObject.setCanHaveVersionsAcrossLandscapes(
                    doHaveTechnicalTags(trackedObject, agentIdToTechnicalTagIdsMap.get(trackedObject.getAgentId()))
                );
            } else {
                trackedObject.setCanHaveVersionsAcrossLandscapes(false);
            }
        }
    }

    public void fillAdditionalInformationForUI(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        // Must run before any read of hasMoreThanOneVersion, because that flag depends on the
        // across-landscapes flag set inside this call.
        fillHasMoreThanOneVersionProperty(trackedObjects, organizationId, batchMode);
        fillRegistryAndObjectTypeTitles(trackedObjects);
    }

    /**
     * Non-mapping types are untouched. For example, iFlow "Order" and mapping "Map1" give
     * "Order|Map1". Calling this again adds a second prefix.
     */
    public void addIFlowNameToCpiMessageMappingName(List<TrackedObject> messageMappings, String iFlowName) {
        for (TrackedObject messageMapping : messageMappings) {
            if (TrackedObjectType.CPI_MESSAGE_MAPPING.equals(messageMapping.getObjectType())) {
                String newMessageMappingName = String.format("%s|%s", iFlowName, messageMapping.getName());
                messageMapping.setName(newMessageMappingName);
            }
        }
    }

    public void initCpiIflowConfiguration(
        List<TrackedObject> cpiIFlows,
        Map<String, String> iflowTrackedObjectIdToIflowConfigurationExternalId,
        Map<String, TrackedObject> iflowConfigurationsMap
    ) {
        for (TrackedObject cpiIFlow : cpiIFlows) {
            String iflowConfigurationExternalId = iflowTrackedObjectIdToIflowConfigurationExternalId.get(cpiIFlow.getId());
            // When the configuration map has no entry for the looked-up id, the iFlow's
            // configuration field is set to null.
            TrackedObject iflowConfiguration = iflowConfigurationsMap.get(iflowConfigurationExternalId);
            cpiIFlow.setIflowConfigurationTrackedObject(iflowConfiguration);
        }
    }

    private void fillRegistryAndObjectTypeTitles(List<TrackedObject> trackedObjects) {
        for (TrackedObject trackedObject : trackedObjects) {
            trackedObject.setRegistryTitle(trackedObject.getRegistryType().getTitle());
            trackedObject.setTrackedObjectTitle(trackedObject.getObjectType().getTitle());
        }
    }

    private void fillHasMoreThanOneVersionProperty(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        fillCanHaveVersionsAcrossLandscapesProperty(trackedObjects, organizationId, batchMode);
        for (TrackedObject trackedObject : trackedObjects) {
            // With one argument, isNoneBlank means "not blank". So the object is skipped only when
            // both version ids are blank and it cannot have versions across landscapes. Any one of
            // the three makes the flag true. This loop never sets the flag to false.
            if (!StringUtils.isNoneBlank(trackedObject.getPreviousVersionId())
                && !StringUtils.isNoneBlank(trackedObject.getNextVersionId())
                && !trackedObject.isCanHaveVersionsAcrossLandscapes()) {
                continue;
            }
            trackedObject.setHasMoreThanOneVersion(true);
        }
    }

    // Entries have the form "<id>|<swcId>"; the part after the first '|' is the SWC id.
    private String getLinkedSwcIdByExternalVersionId(TrackedObject child, Set<String> linkedTrackedObjectExternalVersionAndSwcIds) {
        for (String externalVersionAndSwcIds : linkedTrackedObjectExternalVersionAndSwcIds) {
            // The first match in set iteration order wins. E.g. "v1|swcA" yields "swcA"; an entry
            // matches only when the id is followed by '|'.
            if (externalVersionAndSwcIds.startsWith(child.getExternalVersionId() + "|")) {
                return externalVersionAndSwcIds.substring(externalVersionAndSwcIds.indexOf("|") + 1);
            }
        }

        return null;
    }

    /**
     * Uses the same parsing as the version-id variant, but matches entries by the child's external
     * id.
     */
    private String getLinkedSwcIdByExternalId(TrackedObject child, Set<String> linkedTrackedObjectExternalVersionAndSwcIds) {
        for (String externalVersionAndSwcIds : linkedTrackedObjectExternalVersionAndSwcIds) {
            if (externalVersionAndSwcIds.startsWith(child.getExternalId() + "|")) {
                return externalVersionAndSwcIds.substring(externalVersionAndSwcIds.indexOf("|") + 1);
            }
        }

        return null;
    }

    private boolean doHaveTechnicalTags(TrackedObject trackedObject, Set<String> technicalTagIds) {
        // Returns true when at least one of the object's tag ids is among the agent's landscape
        // item tag ids. An object with no tags gives false.
        return !SetUtils.intersection(technicalTagIds, trackedObject.getTags().stream().map(Tag::getId).collect(Collectors.toSet())).isEmpty();
    }

}
