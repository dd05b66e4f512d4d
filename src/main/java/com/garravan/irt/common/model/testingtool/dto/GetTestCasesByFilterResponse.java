package com.garravan.irt.common.model.testingtool.dto;

import com.garravan.irt.common.model.TestCase;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One page of test cases selected by a filter, with the count of all test cases the filter
 * selects.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GetTestCasesByFilterResponse {

    private Integer totalCountOfTestCases;
    private List<TestCase> testCases;
}
