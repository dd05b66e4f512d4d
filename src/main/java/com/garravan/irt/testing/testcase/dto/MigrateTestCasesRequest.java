package com.garravan.irt.testing.testcase.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Migration of PI (PRO) test cases to a CPI integration flow: the test cases are copied with
 * their messages as test cases of the target integration object, linked with the given test
 * objects and, optionally, added to a test suite.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class MigrateTestCasesRequest {

    private List<String> testCaseIds = new ArrayList<>();
    private String targetIntegrationObjectId;
    private List<String> testObjectIds = new ArrayList<>();
    private String testingTemplateId;
}
