package com.garravan.irt.testing.rest.dto.mapper;

import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.testing.rest.dto.testcase.TestCaseDto;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Maps test cases to the DTO of the UI test case list; MapStruct generates the implementation.
 */
@Mapper
public interface TestCaseDtoMapper {

    TestCaseDtoMapper INSTANCE = Mappers.getMapper(TestCaseDtoMapper.class);

    TestCaseDto transformTestCaseToTestCaseDto(TestCase testCase);

    List<TestCaseDto> transformTestCaseListToTestCaseDtoList(List<TestCase> testCases);
}
