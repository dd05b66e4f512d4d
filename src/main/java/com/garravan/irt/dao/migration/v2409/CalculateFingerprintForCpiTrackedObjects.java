package com.garravan.irt.dao.migration.v2409;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Fills the fingerprint of the live CPI artifacts that are stored with their archive (iFlows, script
 * collections, message mappings, function libraries, imported archives, value mappings) and have
 * none yet, computed from the stored archive the way synchronization computes it from the
 * downloaded one. Objects stored without an archive keep no fingerprint until they are synchronized
 * again.
 */
@Slf4j
@Service
public class CalculateFingerprintForCpiTrackedObjects extends DataMigration {

    private static final String PROPERTY_NAME = "fingerprintForCpiTrackedObjectsIsCalculated";

    private static final int COUNT_ON_PAGE = 500;

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    public CalculateFingerprintForCpiTrackedObjects(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            TrackedObjectDao trackedObjectDao,
            BlobStoreEntryDao blobStoreEntryDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectPagePaginationSearchCriteria searchCriteria = TrackedObjectPagePaginationSearchCriteria.builder(organizationId)
            .trackedObjectTypes(new ArrayList<>(TrackedObjectType.getCpiObjectWithArchiveTypes()))
            .isDeleted(false)
            .countOfObjectsOnPage(COUNT_ON_PAGE)
            .build();
        int totalCount = trackedObjectDao.getCountOfObjects(searchCriteria, batchMode);
        if (totalCount == 0) {
            return;
        }

        int calculated = 0;
        int withoutArchive = 0;
        int countOfIterations = (totalCount + COUNT_ON_PAGE - 1) / COUNT_ON_PAGE;
        for (int ind = 0; ind < countOfIterations; ind++) {
            // Only a field of the additional data changes, so the filtered set and its order stay
            // the same while the pages are read.
            searchCriteria.setCountOfSkippedObjects(ind * COUNT_ON_PAGE);
            List<TrackedObject> trackedObjects = trackedObjectDao.getObjectsOnPage(searchCriteria, batchMode).stream()
                .filter(trackedObject -> StringUtils.isBlank(trackedObject.getDeserializedAdditionalData().getFingerprint()))
                .toList();
            if (trackedObjects.isEmpty()) {
                continue;
            }

            List<String> archiveIds = trackedObjects.stream()
                .map(trackedObject -> trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId())
                .filter(Objects::nonNull)
                .toList();
            Map<String, BlobStoreEntry> archiveEntries = Map.of();
            if (!archiveIds.isEmpty()) {
                BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
                blobStoreEntrySearchCriteria.setBlobStoreEntryIds(archiveIds);
                archiveEntries = Utils.buildIdToObjectMap(
                    blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode),
                    AbstractEntity::getId
                );
            }

            for (TrackedObject trackedObject : trackedObjects) {
                String archiveId = trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId();
                BlobStoreEntry archiveEntry = archiveId != null ? archiveEntries.get(archiveId) : null;
                byte[] archive = archiveEntry != null ? archiveEntry.getDecompressedPayload() : null;
                if (archive == null) {
                    withoutArchive++;
                    continue;
                }
                String fingerprint;
                try {
                    // Every artifact stored with an archive is a zip, so its fingerprint is that of
                    // the archive entries in name order, as for an iFlow.
                    fingerprint = IFlowModel.create(trackedObject.getName(), archive).calculateFingerprint();
                } catch (RuntimeException ex) {
                    log.warn("{}: the archive of {} can't be read", PROPERTY_NAME, trackedObject, ex);
                    continue;
                }
                trackedObject.getDeserializedAdditionalData().setFingerprint(fingerprint);
                trackedObject.serializeAdditionalData();
                trackedObjectDao.update(trackedObject, batchMode);
                calculated++;
            }
        }
        log.info("{}: fingerprint calculated for {} CPI tracked objects, {} have no stored archive", PROPERTY_NAME, calculated, withoutArchive);
    }
}
