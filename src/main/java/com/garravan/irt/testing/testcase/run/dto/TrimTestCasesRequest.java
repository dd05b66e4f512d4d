package com.garravan.irt.testing.testcase.run.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Trimming of test cases: each keeps its first message groups (by order number) up to the given
 * count; the other groups are deleted with their messages and results.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TrimTestCasesRequest {

    private List<String> testCaseIds = new ArrayList<>();
    private int maxMessageGroupsCount;
}
