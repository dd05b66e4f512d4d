package com.garravan.irt.testing.rest.publicapi.v1.dto.testrun;

import com.garravan.irt.common.model.TestRun;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps test runs to the public API V1 DTO; MapStruct generates the implementation.
 */
@Mapper
public interface TestRunStructMapperV1 {

    TestRunStructMapperV1 INSTANCE = Mappers.getMapper(TestRunStructMapperV1.class);

    TestRunV1 testRunToTestRunV1(TestRun testRun);

    List<TestRunV1> testRunListToTestRunV1List(List<TestRun> testRuns);
}
