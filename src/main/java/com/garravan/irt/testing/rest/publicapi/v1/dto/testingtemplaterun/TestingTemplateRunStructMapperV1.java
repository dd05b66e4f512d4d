package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplaterun;

import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunStructMapperV1;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

/**
 * Maps test suite runs to the public API V1 DTO; MapStruct generates the implementation, and the
 * test runs are mapped with TestRunStructMapperV1.
 */
@Mapper(uses = TestRunStructMapperV1.class)
public interface TestingTemplateRunStructMapperV1 {

    TestingTemplateRunStructMapperV1 INSTANCE = Mappers.getMapper(TestingTemplateRunStructMapperV1.class);

    @Mapping(target = "testingTemplateTitle", source = "testingTemplate.title")
    TestingTemplateRunV1 testingTemplateRunToTestingTemplateRunV1(TestingTemplateRun testingTemplateRun);

    List<TestingTemplateRunV1> testingTemplateRunListToTestingTemplateRunV1List(List<TestingTemplateRun> testingTemplateRuns);
}
