package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.model.TestingTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * Written-out implementation of TestingTemplateStructMapperV1; null in, null out.
 */
public class TestingTemplateStructMapperV1Impl implements TestingTemplateStructMapperV1 {

    @Override
    public TestingTemplateV1 testingTemplateToTestingTemplateV1(TestingTemplate testingTemplate) {
        if (testingTemplate == null) {
            return null;
        }
        TestingTemplateV1 testingTemplateV1 = new TestingTemplateV1();
        testingTemplateV1.setId(testingTemplate.getId());
        testingTemplateV1.setTitle(testingTemplate.getTitle());
        testingTemplateV1.setCreationDate(testingTemplate.getCreationDate());
        testingTemplateV1.setCreatedBy(testingTemplate.getCreatedBy());
        testingTemplateV1.setScheduled(testingTemplate.isScheduled());
        testingTemplateV1.setEmailNotification(testingTemplate.isEmailNotification());
        testingTemplateV1.setUseDefaultTestSystems(testingTemplate.isUseDefaultTestSystems());
        return testingTemplateV1;
    }

    @Override
    public List<TestingTemplateV1> testingTemplateListToTestingTemplateV1List(List<TestingTemplate> testingTemplates) {
        if (testingTemplates == null) {
            return null;
        }
        List<TestingTemplateV1> list = new ArrayList<>(testingTemplates.size());
        for (TestingTemplate testingTemplate : testingTemplates) {
            list.add(testingTemplateToTestingTemplateV1(testingTemplate));
        }
        return list;
    }
}
