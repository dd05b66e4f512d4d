package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.model.TestingTemplate;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps test suites to the public API V1 DTO; MapStruct generates the implementation.
 */
@Mapper
public interface TestingTemplateStructMapperV1 {

    TestingTemplateStructMapperV1 INSTANCE = Mappers.getMapper(TestingTemplateStructMapperV1.class);

    TestingTemplateV1 testingTemplateToTestingTemplateV1(TestingTemplate testingTemplate);

    List<TestingTemplateV1> testingTemplateListToTestingTemplateV1List(List<TestingTemplate> testingTemplates);
}
