/*
 * Mutable result for one suite id, holding the number of created test cases, which starts at zero,
 * and messages for skipped ones.
 */
package com.garravan.irt.testing.testcase.creation.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ExtractRelatedSourceDataAsTestCaseResult {

    private String testSuiteId;
    private int createdTestCasesCount;
    private List<String> skippedTestCaseMessages;

    public ExtractRelatedSourceDataAsTestCaseResult(String testSuiteId) {
        this.testSuiteId = testSuiteId;
    }

    /**
     * The list is created lazily on first access, so callers can add to it without a null check.
     * This hand-written getter takes the place of the one Lombok would generate.
     */
    public List<String> getSkippedTestCaseMessages() {
        if (skippedTestCaseMessages == null) {
            skippedTestCaseMessages = new ArrayList<>();
        }
        return skippedTestCaseMessages;
    }
}
