package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrimmedData;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

/**
 * Maps test cases to the public API V1 DTOs; MapStruct generates the implementation. The linked
 * test objects and test suites are listed by their ids.
 */
@Mapper
public interface TestCaseStructMapperV1 {

    TestCaseStructMapperV1 INSTANCE = Mappers.getMapper(TestCaseStructMapperV1.class);

    TestCaseV1 testCaseToTestCaseV1(TestCase testCase);

    @Mapping(target = "agentObjectTitle", source = "agentObject.title")
    @Mapping(target = "testObjectIds", source = "testObjectsTrimmedDataList")
    @Mapping(target = "testSuiteIds", source = "testSuitesTrimmedDataList")
    TestCaseWithFilledAdditionalPropertiesV1 testCaseToTestCaseWithFilledAdditionalPropertiesV1(TestCase testCase);

    List<TestCaseWithFilledAdditionalPropertiesV1> testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(List<TestCase> testCases);

    /**
     * A linked test object or test suite is listed by its id.
     */
    default String trimmedDataToId(TrimmedData trimmedData) {
        return trimmedData.getId();
    }
}
