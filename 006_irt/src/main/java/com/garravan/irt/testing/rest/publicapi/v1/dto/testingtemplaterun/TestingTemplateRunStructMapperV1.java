package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplaterun;

import com.garravan.irt.common.model.TestingTemplateRun;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps test suite runs to the public API V1 DTO; the implementation is written out in
 * TestingTemplateRunStructMapperV1Impl.
 */
@Mapper
public interface TestingTemplateRunStructMapperV1 {

    TestingTemplateRunStructMapperV1 INSTANCE = Mappers.getMapper(TestingTemplateRunStructMapperV1.class);

    TestingTemplateRunV1 testingTemplateRunToTestingTemplateRunV1(TestingTemplateRun testingTemplateRun);

    List<TestingTemplateRunV1> testingTemplateRunListToTestingTemplateRunV1List(List<TestingTemplateRun> testingTemplateRuns);
}
