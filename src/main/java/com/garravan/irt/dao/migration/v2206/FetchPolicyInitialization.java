package com.garravan.irt.dao.migration.v2206;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.migration.AdditionalDataJson;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Recording requests made before the fetch policy existed recorded the messages to come: they get
 * the fetch policy FUTURE_MESSAGES.
 */
@Slf4j
@Service
public class FetchPolicyInitialization extends DataMigration {

    private static final String PROPERTY_NAME = "fetchPolicyInitialization";

    private final RecordingRequestDao recordingRequestDao;

    public FetchPolicyInitialization(PlatformTransactionManager platformTransactionManager,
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
        int updated = 0;
        for (RecordingRequest recordingRequest : recordingRequestDao.searchByCriteria(new RecordingRequestSearchCriteria(organizationId), batchMode)) {
            String newAdditionalData = AdditionalDataJson.putIfAbsent(recordingRequest.getAdditionalData(), "fetchPolicy",
                FetchPolicyType.FUTURE_MESSAGES.name());
            if (newAdditionalData != null) {
                recordingRequest.setAdditionalData(newAdditionalData);
                recordingRequestDao.update(recordingRequest, batchMode);
                updated++;
            }
        }
        log.info("{}: {} recording requests updated", PROPERTY_NAME, updated);
    }
}
