package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.TestCase;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps test cases to the public API V1 DTOs; the implementation is written out in
 * TestCaseStructMapperV1Impl.
 */
@Mapper
public interface TestCaseStructMapperV1 {

    TestCaseStructMapperV1 INSTANCE = Mappers.getMapper(TestCaseStructMapperV1.class);

    TestCaseV1 testCaseToTestCaseV1(TestCase testCase);

    TestCaseWithFilledAdditionalPropertiesV1 testCaseToTestCaseWithFilledAdditionalPropertiesV1(TestCase testCase);

    List<TestCaseWithFilledAdditionalPropertiesV1> testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(List<TestCase> testCases);
}
