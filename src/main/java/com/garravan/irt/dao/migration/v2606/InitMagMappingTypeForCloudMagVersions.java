/*
 * Fills in the MAG mapping type on non-deleted CLOUD_MAG tracked objects of an organization that
 * lack one, reading it from each object's stored payload. processForOrganization counts the
 * matching objects and walks them page by page. For each page it batch-loads the payloads of the
 * objects still missing a type, parses each payload with MagResponseParser and writes the result
 * back through the tracked object DAO. Objects whose payload is missing or yields no type are
 * logged and left unchanged, and the batchMode flag is passed through to every DAO call.
 */
package com.garravan.irt.dao.migration.v2606;

import com.garravan.commons.Utils;
import com.garravan.integration.tpm.parser.MagResponseParser;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class InitMagMappingTypeForCloudMagVersions extends DataMigration {

    /**
     * Name handed to the DataMigration base through the getPropertyName override.
     */
    private static final String PROPERTY_NAME = "magMappingTypeForCloudMagVersionsInitialized";

    /**
     * Page size for both the tracked object paging and the iteration count, so each blob store
     * query asks for at most this many payload ids.
     */
    private static final int COUNT_ON_PAGE = 500;

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    public InitMagMappingTypeForCloudMagVersions(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao
    ) {
        // The deployment type comes from the irt.deployment-type property and goes unchanged to
        // the base class, together with the transaction manager and the organization and property
        // DAOs.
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
        // One criteria object is reused for every page; only its skip count changes inside the
        // loop.
        TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria = TrackedObjectPagePaginationSearchCriteria.builder(organizationId)
            .trackedObjectTypes(List.of(TrackedObjectType.CLOUD_MAG))
            .isDeleted(false)
            .countOfObjectsOnPage(COUNT_ON_PAGE)
            .build();

        int totalCountOfTrackedObjects = trackedObjectDao.getCountOfObjects(
            trackedObjectPagePaginationSearchCriteria,
            batchMode
        );
        // With no matching objects the method returns before logging or paging.
        if (totalCountOfTrackedObjects == 0) {
            return;
        }

        // Ceiling division: for 1201 objects, (1201 + 499) / 500 = 3 pages, fetched at offsets 0,
        // 500 and 1000.
        int countOfIterations = (totalCountOfTrackedObjects + COUNT_ON_PAGE - 1) / COUNT_ON_PAGE;
        log.info("totalCountOfTrackedObjects = {}, countOfIterations = {}", totalCountOfTrackedObjects, countOfIterations);

        int backfilledObjects = 0;
        for (int ind = 0; ind < countOfIterations; ind++) {
            trackedObjectPagePaginationSearchCriteria.setCountOfSkippedObjects(ind * COUNT_ON_PAGE);
            List<TrackedObject> trackedObjects = trackedObjectDao.getObjectsOnPage(
                trackedObjectPagePaginationSearchCriteria,
                batchMode
            );

            // Objects that already carry a non-blank type are skipped, so a run over the same data
            // only touches the rest; a page with none left needs no payload query.
            List<TrackedObject> trackedObjectsWithoutMagMappingType = trackedObjects.stream()
                .filter(trackedObject -> StringUtils.isBlank(trackedObject.getDeserializedAdditionalData().getMagMappingType()))
                .toList();
            if (trackedObjectsWithoutMagMappingType.isEmpty()) {
                continue;
            }

            BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
            // Null payload ids are dropped from the query; those objects then find no map entry
            // below and are logged as errors.
            blobStoreEntrySearchCriteria.setBlobStoreEntryIds(
                trackedObjectsWithoutMagMappingType.stream()
                    .map(TrackedObject::getPayloadId)
                    .filter(Objects::nonNull)
                    .toList()
            );
            List<BlobStoreEntry> blobStoreEntries = blobStoreEntryDao.searchWithPayloadsByCriteria(
                blobStoreEntrySearchCriteria,
                batchMode
            );
            // Indexes the returned entries by id so each object's payload is found through its
            // payloadId.
            Map<String, BlobStoreEntry> blobStoreEntryMap = Utils.buildIdToObjectMap(blobStoreEntries, AbstractEntity::getId);

            for (TrackedObject trackedObject : trackedObjectsWithoutMagMappingType) {
                BlobStoreEntry payloadEntry = blobStoreEntryMap.get(trackedObject.getPayloadId());
                // A missing blob entry and an entry without a decompressed payload are treated
                // alike: the object is skipped.
                byte[] decompressedPayload = payloadEntry != null ? payloadEntry.getDecompressedPayload() : null;
                if (decompressedPayload == null) {
                    log.error("payload is null for {}, payloadId = {}", trackedObject, trackedObject.getPayloadId());
                    continue;
                }

                // The payload bytes are decoded as UTF-8 text before parsing.
                String magMappingType = MagResponseParser.parseMagMappingType(
                    new String(decompressedPayload, StandardCharsets.UTF_8)
                );
                // A blank parse result leaves the object untouched and uncounted.
                if (StringUtils.isBlank(magMappingType)) {
                    log.warn("MagMappingType is not present in the stored payload for {}", trackedObject);
                    continue;
                }

                // The type is set on the deserialized additional data, which is serialized again
                // before update so the stored form carries the change; only additional data
                // changes, not the type or deletion flag the paging criteria filter on.
                trackedObject.getDeserializedAdditionalData().setMagMappingType(magMappingType);
                trackedObject.serializeAdditionalData();
                trackedObjectDao.update(trackedObject, batchMode);
                backfilledObjects++;
            }
        }
        // The total includes objects that already had a type, so the two counts can differ even
        // when no object failed.
        log.info("magMappingType is backfilled for {} of {} CLOUD_MAG tracked objects", backfilledObjects, totalCountOfTrackedObjects);
    }

}
