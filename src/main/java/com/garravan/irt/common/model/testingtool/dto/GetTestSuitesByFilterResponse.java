package com.garravan.irt.common.model.testingtool.dto;

import com.garravan.irt.common.model.TestingTemplate;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One page of test suites (testing templates) selected by a filter, with the count of all test
 * suites the filter selects.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GetTestSuitesByFilterResponse {

    private Integer totalCountOfTestSuites;
    private List<TestingTemplate> testSuites;
}
