package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 answer of a test case run: the ids of the created test runs.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RunTestsResponseV1 {

    @Schema(description = "Ids of the created test runs")
    private List<String> testRunIds;
}
