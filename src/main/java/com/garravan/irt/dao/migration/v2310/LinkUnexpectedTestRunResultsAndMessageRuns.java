package com.garravan.irt.dao.migration.v2310;

import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Test run results of unexpected messages were stored without a link to the message run that
 * produced them: each is linked to the message run of its test run with the same external message
 * id.
 */
@Slf4j
@Service
public class LinkUnexpectedTestRunResultsAndMessageRuns extends DataMigration {

    private static final String PROPERTY_NAME = "linkUnexpectedTestRunResultsAndMessageRuns";

    private final TestRunResultDao testRunResultDao;

    public LinkUnexpectedTestRunResultsAndMessageRuns(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            TestRunResultDao testRunResultDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.testRunResultDao = testRunResultDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int linked = testRunResultDao.linkUnexpectedTestRunResultsToMessageRuns(organizationId, batchMode);
        log.info("{}: {} test run results linked", PROPERTY_NAME, linked);
    }
}
