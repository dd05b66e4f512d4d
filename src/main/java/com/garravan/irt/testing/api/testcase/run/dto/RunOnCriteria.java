package com.garravan.irt.testing.api.testcase.run.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Where a test case or testing template runs: directly on a test system, or on the system of a
 * landscape item (the target item of a landscape).
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RunOnCriteria {

    private String testSystemId;
    private String landscapeId;
    private String targetLandscapeItemId;
    private String landscapeItemSystemDescription;
}
