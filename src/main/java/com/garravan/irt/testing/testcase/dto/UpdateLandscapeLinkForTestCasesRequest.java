package com.garravan.irt.testing.testcase.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Links the given test cases with a landscape; a null landscape id removes the link.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class UpdateLandscapeLinkForTestCasesRequest {

    private List<String> testCaseIds = new ArrayList<>();
    private String landscapeId;
}
