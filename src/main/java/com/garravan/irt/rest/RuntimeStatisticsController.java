/*
 * Serves one read-only JSON endpoint that returns test-run runtime statistics for the caller's
 * organization. The organization id comes from UserSearchService, and RuntimeStatisticsService
 * computes the statistics, which are wrapped in a ResponseDto.
 */
package com.garravan.irt.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.testcase.run.statistics.RuntimeStatisticsService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@AllArgsConstructor
@RestController
@RequestMapping("/api/runtime-statistics")
public class RuntimeStatisticsController {

    private final RuntimeStatisticsService runtimeStatisticsService;
    private final UserSearchService userSearchService;

    @GetMapping(value = "/test-runs", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunsRuntimeStatistics() {
        log.debug("GET /api/runtime-statistics/test-runs");
        // The request carries no parameters, so the organization is always resolved per call from
        // the user search service and never taken from the client.
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(runtimeStatisticsService.getTestRunStatistics(organizationId));
    }
}
