/*
 * Serves metric data under /api/metric: a body-driven metric search and a listing of metric specs
 * for one agent. Both handlers delegate to MetricService and pass the caller's organization ID
 * from UserSearchService, so the organization is never taken from the request.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.MetricSearchRequest;
import com.garravan.irt.common.dto.response.MetricSearchResponse;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.monitoring.metric.MetricService;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping("/api/metric")
@Slf4j
@RequiredArgsConstructor
public class MetricController {

    private final MetricService metricService;

    private final UserSearchService userSearchService;

    /**
     * Search uses POST so that the search criteria travel in a JSON body rather than in query
     * parameters.
     */
    @PostMapping(path = "/search", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchMetrics(@RequestBody MetricSearchRequest metricSearchRequest) {
        log.debug("POST /api/metric/search. Request body: {}", metricSearchRequest);

        // The whole search request goes to the service unchanged; the organization comes from the
        // session.
        MetricSearchResponse metricSearchResponse = metricService.searchMetrics(metricSearchRequest, userSearchService.retrieveOrganizationId());

        return ResponseDto.create().data(metricSearchResponse);
    }

    @GetMapping(path = "/metric-spec/{agentId}", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getMetricSpecsByAgentId(@PathVariable ("agentId") String agentId) {

        log.debug("GET /api/metric/metric-specs/{}", agentId);

        // The agent ID comes from the path, and the caller's organization is passed with it to the
        // service, which returns the specs as a list.
        List<MetricSpec> metricSpecs = metricService.getMetricSpecsByAgentId(agentId, userSearchService.retrieveOrganizationId());

        return ResponseDto.create().data(metricSpecs);
    }
}
