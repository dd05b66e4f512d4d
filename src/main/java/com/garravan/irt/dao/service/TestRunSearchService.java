package com.garravan.irt.dao.service;

import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Finds test runs.
 */
@Service
@RequiredArgsConstructor
public class TestRunSearchService {

    private final TestRunDao testRunDao;

    /**
     * Throws when the test run does not exist in the organization.
     */
    public TestRun getByIdAndOrganizationId(String testRunId, String organizationId) {
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId);
        if (testRun == null) {
            throw new ApplicationDaoException(String.format("Can't find test run with id %s", testRunId));
        }
        return testRun;
    }
}
