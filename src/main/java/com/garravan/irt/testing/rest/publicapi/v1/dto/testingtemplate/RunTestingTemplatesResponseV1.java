package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 answer to running test suites: the ids of the test suite runs created.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RunTestingTemplatesResponseV1 {

    @Schema(description = "Ids of the test suite runs that were created")
    private List<String> testingTemplateRunIds;
}
