package com.garravan.irt.dao.migration.v2604;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Prepares agreement template tracked objects for version-aware processing, the way synchronization
 * now stores them: the version-group id becomes the object's external id and name, and the
 * version-specific object id moves to externalVersionId.
 * <p>
 * Per agent and version group one template stays, the latest not deleted one changed last; the tags
 * of the other groups of that version group move to it. All other agreement template tracked objects
 * (older versions, deleted ones and the superseded duplicates) are removed with their related
 * objects, without rewiring neighbours.
 */
@Slf4j
@Service
public class PrepareAgreementTemplatesForVersioning extends DataMigration {

    private static final String PROPERTY_NAME = "agreementTemplatesArePreparedForVersioning";

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ObjectMapper objectMapper;
    private final TagDao tagDao;

    public PrepareAgreementTemplatesForVersioning(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            TrackedObjectDao trackedObjectDao,
            TrackedObjectDeletionService trackedObjectDeletionService,
            BlobStoreEntryDao blobStoreEntryDao,
            @Qualifier("jsonObjectMapper") ObjectMapper objectMapper,
            TagDao tagDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectDeletionService = trackedObjectDeletionService;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.objectMapper = objectMapper;
        this.tagDao = tagDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        List<TrackedObject> templatesForDeletion = new ArrayList<>();
        List<TrackedObject> latestTemplateVersions = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            if (trackedObject.isDeleted() || trackedObject.getNextVersionId() != null) {
                templatesForDeletion.add(trackedObject);
            } else {
                latestTemplateVersions.add(trackedObject);
            }
        }

        Map<String, BlobStoreEntry> payloadIdToEntry = loadPayloads(latestTemplateVersions, organizationId, batchMode);
        Map<String, List<TrackedObject>> templatesByAgentAndVersionGroup = new LinkedHashMap<>();
        Map<String, String> templateIdToVersionGroupId = new LinkedHashMap<>();
        for (TrackedObject template : latestTemplateVersions) {
            String versionGroupId = resolveVersionGroupId(template, payloadIdToEntry);
            templateIdToVersionGroupId.put(template.getId(), versionGroupId);
            templatesByAgentAndVersionGroup.computeIfAbsent(template.getAgentId() + '|' + versionGroupId, key -> new ArrayList<>()).add(template);
        }

        int updated = 0;
        for (List<TrackedObject> templates : templatesByAgentAndVersionGroup.values()) {
            TrackedObject keptTemplate = templates.stream()
                .max(Comparator.comparing(TrackedObject::getLastChangeDate, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(TrackedObject::getId, Comparator.reverseOrder()))
                .orElseThrow();
            for (TrackedObject template : templates) {
                if (template == keptTemplate) {
                    continue;
                }
                // Tags of a superseded group are copied to the kept group before the group goes.
                if (!StringUtils.equals(template.getGroupId(), keptTemplate.getGroupId())) {
                    tagDao.repointTrackedObjectGroupId(template.getGroupId(), keptTemplate.getGroupId(), batchMode);
                }
                templatesForDeletion.add(template);
            }

            String versionGroupId = templateIdToVersionGroupId.get(keptTemplate.getId());
            // The kept version is the only remaining one, so its back link is cleared; the
            // version-specific id is copied before externalId is overwritten.
            keptTemplate.setPreviousVersionId(null);
            keptTemplate.setExternalVersionId(keptTemplate.getExternalId());
            keptTemplate.setExternalId(versionGroupId);
            keptTemplate.setName(versionGroupId);
            keptTemplate.setTpmVersionedObjectActual(true);
            trackedObjectDao.update(keptTemplate, batchMode);
            updated++;
        }

        trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(templatesForDeletion, organizationId, batchMode);
        log.info("{}: {} agreement templates prepared for versioning, {} agreement template versions deleted",
            PROPERTY_NAME, updated, templatesForDeletion.size());
    }

    private Map<String, BlobStoreEntry> loadPayloads(List<TrackedObject> templates, String organizationId, boolean batchMode) {
        List<String> payloadIds = templates.stream()
            .map(TrackedObject::getPayloadId)
            .filter(StringUtils::isNotBlank)
            .distinct()
            .collect(Collectors.toList());
        if (payloadIds.isEmpty()) {
            return Collections.emptyMap();
        }
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(payloadIds);
        return blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode).stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity(), (first, second) -> first));
    }

    /**
     * The version group of the stored template payload (versionGroupId, or versionInfo.versionGroup);
     * the current name when there is no payload or it names no version group.
     */
    private String resolveVersionGroupId(TrackedObject template, Map<String, BlobStoreEntry> payloadIdToEntry) {
        String objectId = template.getName();
        BlobStoreEntry payloadEntry = template.getPayloadId() != null ? payloadIdToEntry.get(template.getPayloadId()) : null;
        byte[] payload = payloadEntry != null ? payloadEntry.getDecompressedPayload() : null;
        if (payload == null) {
            return objectId;
        }
        try {
            JsonNode payloadNode = objectMapper.readTree(payload);
            String versionGroup = payloadNode.path("versionGroupId").asString(null);
            if (StringUtils.isBlank(versionGroup)) {
                versionGroup = payloadNode.path("versionInfo").path("versionGroup").asString(null);
            }
            return StringUtils.isNotBlank(versionGroup) ? versionGroup : objectId;
        } catch (JacksonException e) {
            log.warn("Could not parse the version group of agreement template {}; using the object id as version group id", objectId, e);
            return objectId;
        }
    }
}
