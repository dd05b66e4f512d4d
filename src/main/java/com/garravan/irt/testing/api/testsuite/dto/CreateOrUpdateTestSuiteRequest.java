package com.garravan.irt.testing.api.testsuite.dto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Body of creating or changing a test suite; the id is only read on update, the test case ids only
 * on create.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateOrUpdateTestSuiteRequest {

    private String testingTemplateId;
    private String title;
    private boolean scheduled;
    private boolean useDefaultTestSystems;
    private boolean emailNotification;
    private List<String> testCaseIds;
}
