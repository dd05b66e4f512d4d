package com.garravan.irt.dao.migration.v2306;

import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Deletes the stored integration flow archives that no tracked object refers to any more.
 */
@Slf4j
@Service
public class DeleteOrphanCpiArtifactArchives extends DataMigration {

    private static final String PROPERTY_NAME = "deleteOrphanCpiArtifactArchives";

    private final BlobStoreEntryDao blobStoreEntryDao;

    public DeleteOrphanCpiArtifactArchives(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            BlobStoreEntryDao blobStoreEntryDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.blobStoreEntryDao = blobStoreEntryDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int deleted = blobStoreEntryDao.deleteUnreferencedEntriesByOrganizationIdAndType(organizationId, BlobStoreEntryType.CPI_IFLOW_ARCHIVE, batchMode);
        log.info("{}: {} orphan archives deleted", PROPERTY_NAME, deleted);
    }
}
