package com.garravan.irt.testing.rest;

import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunInboundCorrelationUpdateRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrunresult.TestRunResultsSearchRequestV1;
import com.garravan.irt.testing.testcase.result.correlation.TestRunInboundCorrelationService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Internal REST endpoints of test run results (the answers received from the test systems and
 * their comparison with the recorded output); the public V1 API delegates to it.
 */
@Slf4j
@RestController
@RequestMapping("/api/test-run-result")
@RequiredArgsConstructor
public class TestRunResultController {

    private final TestRunResultDao testRunResultDao;
    private final UserSearchService userSearchService;
    private final TestRunInboundCorrelationService testRunInboundCorrelationService;

    /**
     * Test run results of the caller's organization matching the request; data holds the list.
     */
    @PostMapping(value = "/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestRunResults(@RequestBody TestRunResultsSearchRequestV1 request) {
        log.debug("POST /api/test-run-result/search. Request body: {}", request);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(
            request.toTestRunResultSearchCriteria(userSearchService.retrieveOrganizationId()),
            false
        );
        return ResponseDto.create().data(testRunResults);
    }

    /**
     * Stores the inbound correlations of a test run; data holds the polling request id when
     * polling was started, else null. Not role-secured here, because the public V1 endpoint
     * (guarded by its own authority) calls it.
     */
    @PutMapping(value = "/inbound-correlation", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateInboundTestRunResultsCorrelations(@RequestBody TestRunInboundCorrelationUpdateRequestV1 request) {
        log.debug("PUT /api/test-run-result/inbound-correlation. Request body: {}", request);
        String pollingRequestId = testRunInboundCorrelationService.updateInboundCorrelations(request, userSearchService.retrieveOrganizationId());
        return ResponseDto.create()
            .data(pollingRequestId)
            .message("Inbound correlations were updated");
    }
}
