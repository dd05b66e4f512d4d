package com.garravan.irt.testing.testcase.run.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of preparing a run of test cases: the created test runs (to be handed to the message
 * sending route) and the warnings of the preparation.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TestCaseRunningResult {

    private List<String> testRunIds = new ArrayList<>();
    private List<String> testCasePreparationWarnings = new ArrayList<>();
}
