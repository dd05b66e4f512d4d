package com.garravan.irt.testing.testcase.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of a test case migration: the created test cases and the source test cases that could
 * not be migrated, with the reasons.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class MigrateTestCasesResponse {

    private List<String> createdTestCaseIds = new ArrayList<>();
    private List<String> notMigratedTestCaseIds = new ArrayList<>();
    private List<String> errorMessages = new ArrayList<>();
}
