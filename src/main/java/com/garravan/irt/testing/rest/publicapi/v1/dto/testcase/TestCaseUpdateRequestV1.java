package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.TestCaseType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 update of a test case's descriptive data; fields left null keep their value.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TestCaseUpdateRequestV1 {

    @Schema(description = "Id of the test case", requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;
    private String title;
    private TestCaseType testCaseType;
    private String message;
    private String partner;
    private Boolean hasConfidentialData;
}
