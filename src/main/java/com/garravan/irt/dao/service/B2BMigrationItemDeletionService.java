package com.garravan.irt.dao.service;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * Service for <code>B2BMigrationItem</code> deletion logic based on its properties.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class B2BMigrationItemDeletionService {

    private final B2BMigrationItemDao b2BMigrationItemDao;

    /**
     * <p>
     * Deletes all <code>B2BMigrationItem</code> items from database if:
     * <ul>
     *  <li>its property <code>operationMappingGroupId</code> or <code>agreementGroupId</code>
     *  contains anything from <code>trackedObjectGroupIds</code></li>
     * </ul>
     *
     * @param trackedObjectGroupIds list of tracked object group ids of <code>B2BMigrationItem</code>
     *                              for which we want perform the deletion
     * @param organizationId        for which we want to delete B2B Migration Items
     */
    public void deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds,
                                              String organizationId) {
        log.debug("#deleteByTrackedObjectGroupIds: trackedObjectGroupIds={}, organizationId={}",
                trackedObjectGroupIds,
                organizationId);
        // A null or empty id list returns before any query, so no items are loaded or deleted.
        if (CollectionUtils.isEmpty(trackedObjectGroupIds)) {
            return;
        }

        // All items of the organization are loaded and matched in memory; an item is chosen if
        // either its operation mapping group id or its agreement group id is in the list.
        List<String> b2bMigrationItemIdsToDelete = b2BMigrationItemDao.selectByOrganizationId(organizationId).stream()
            .filter(b2BMigrationItem -> (
                trackedObjectGroupIds.contains(b2BMigrationItem.getOperationMappingGroupId())
                    || trackedObjectGroupIds.contains(b2BMigrationItem.getAgreementGroupId())))
            .map(B2BMigrationItem::getId)
            .toList();
        // Skipping the delete call when nothing matched avoids handing an empty id list to the
        // dao.
        if (b2bMigrationItemIdsToDelete.isEmpty()) {
            log.debug("No b2b migration items will be deleted for organization {}", organizationId);
            return;
        }
        log.debug("{} b2b migration items will be deleted for organization {}", b2bMigrationItemIdsToDelete.size(), organizationId);
        // This overload is called without a batch mode flag, unlike the integration object
        // variant.
        b2BMigrationItemDao.deleteByIds(b2bMigrationItemIdsToDelete);
    }

    /**
     * <p>
     * Deletes all <code>B2BMigrationItem</code> items from database if:
     * <ul>
     *  <li>its property <code>cpiIflowIntegrationObjectId</code> or <code>b2bScenarioIntegrationObjectId</code>
     *  contains anything from <code>integrationObjectIds</code></li>
     * </ul>
     *
     * @param integrationObjectIds list of integration object ids (<code>IntegrationDesigntimeArtifact</code>,
     *                             <code>BaseInterface</code>) for which we want perform the deletion
     * @param organizationId       for which we want to delete B2B Migration Items
     * @param batchMode            batch mode flag passed to the deletion
     */
    public void deleteByIntegrationObjectIds(List<String> integrationObjectIds,
                                             String organizationId,
                                             boolean batchMode) {
        log.debug("#deleteByIntegrationObjectIds: integrationObjectIds={}, organizationId={}, batchMode={}",
                integrationObjectIds,
                organizationId,
                batchMode);
        if (CollectionUtils.isEmpty(integrationObjectIds)) {
            return;
        }
        // Items match when either the iflow integration object id or the B2B scenario integration
        // object id is in the list; a null id matches only if the list itself holds null.
        List<String> b2bMigrationItemIdsToDelete = b2BMigrationItemDao.selectByOrganizationId(organizationId).stream()
            .filter(b2BMigrationItem -> (
                integrationObjectIds.contains(b2BMigrationItem.getCpiIflowIntegrationObjectId())
                    || integrationObjectIds.contains(b2BMigrationItem.getB2bScenarioIntegrationObjectId())))
            .map(B2BMigrationItem::getId)
            .toList();
        if (b2bMigrationItemIdsToDelete.isEmpty()) {
            log.debug("No b2b migration items will be deleted for organization {}", organizationId);
            return;
        }
        log.debug("{} b2b migration items will be deleted for organization {}", b2bMigrationItemIdsToDelete.size(), organizationId);
        // The batch mode flag is passed through unchanged to the dao.
        b2BMigrationItemDao.deleteByIds(b2bMigrationItemIdsToDelete, batchMode);
    }

    /**
     * <p>
     * Deletes all <code>B2BMigrationItem</code> items from database if:
     * <ul>
     *  <li>its property <code>id</code> contains anything from <code>b2bMigrationItemIds</code></li>
     *  <li>its property <code>organizationId</code> equals to <code>organizationId</code></li>
     * </ul>
     *
     * @param b2bMigrationItemIds list of ids of <code>B2BMigrationItem</code> to delete
     * @param organizationId      id of organization
     * @return number of records affected
     */
    @Transactional
    public int deleteByIdsAndOrganizationId(List<String> b2bMigrationItemIds, String organizationId) {
        log.debug("#deleteByIdsAndOrganizationId: b2bMigrationItemIds={}, organizationId={}", b2bMigrationItemIds, organizationId);
        // Returns 0 for a null or empty id list without touching the database, which agrees with
        // the returned count of affected records.
        if (CollectionUtils.isEmpty(b2bMigrationItemIds)) {
            return 0;
        }
        // The organization id is part of the delete condition, so ids that belong to another
        // organization are left in place and are not counted.
        return b2BMigrationItemDao.deleteByIdsAndOrganizationId(b2bMigrationItemIds, organizationId);
    }
}
