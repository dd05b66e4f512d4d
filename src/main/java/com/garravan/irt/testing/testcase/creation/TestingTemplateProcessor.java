package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Finds the test suite (testing template) new test cases are put into, creating it by title when
 * no suite of that title exists in the organization.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TestingTemplateProcessor {

    private final TestingTemplateDao testingTemplateDao;

    /**
     * The suite with the given id when one is given (it must exist), otherwise the suite with the
     * given title, created for the user when absent.
     */
    public TestingTemplate createOrGetTestingTemplate(String testingTemplateId, String testingTemplateTitle, String userName, String organizationId) {
        if (StringUtils.isNotBlank(testingTemplateId)) {
            TestingTemplate testingTemplate = testingTemplateDao.getByIdAndOrganizationId(testingTemplateId, organizationId);
            if (testingTemplate == null) {
                throw new ApplicationException(String.format("Test suite with id %s not found", testingTemplateId));
            }
            return testingTemplate;
        }
        String title = StringUtils.trim(testingTemplateTitle);
        TestingTemplate existing = testingTemplateDao.searchByCriteria(new TestingTemplateSearchCriteria(organizationId), false).stream()
            .filter(testingTemplate -> StringUtils.equals(testingTemplate.getTitle(), title))
            .findFirst()
            .orElse(null);
        if (existing != null) {
            return existing;
        }
        TestingTemplate testingTemplate = new TestingTemplate();
        testingTemplate.setOrganizationId(organizationId);
        testingTemplate.setTitle(title);
        testingTemplate.setCreationDate(new Date());
        testingTemplate.setCreatedBy(userName);
        testingTemplateDao.insert(testingTemplate);
        log.debug("Test suite {} was created with id {}", title, testingTemplate.getId());
        return testingTemplate;
    }
}
