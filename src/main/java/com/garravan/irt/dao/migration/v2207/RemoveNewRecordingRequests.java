package com.garravan.irt.dao.migration.v2207;

import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Deletes the recording requests left in the state NEW, which no longer exists: such a request was
 * never started and recorded nothing.
 */
@Slf4j
@Service
public class RemoveNewRecordingRequests extends DataMigration {

    private static final String PROPERTY_NAME = "removeNewRecordingRequests";

    private final RecordingRequestDao recordingRequestDao;

    public RemoveNewRecordingRequests(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            RecordingRequestDao recordingRequestDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.recordingRequestDao = recordingRequestDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int deleted = recordingRequestDao.deleteByOrganizationIdAndState(organizationId, "NEW", batchMode);
        log.info("{}: {} recording requests deleted", PROPERTY_NAME, deleted);
    }
}
