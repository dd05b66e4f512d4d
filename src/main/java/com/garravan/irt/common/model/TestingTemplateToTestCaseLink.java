package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Link between a test suite (testing template) and a test case.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestingTemplateToTestCaseLink implements Serializable {

    private String testingTemplateId;

    private String testCaseId;
}
