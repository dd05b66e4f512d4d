package com.garravan.irt.testing.rest;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.polling.GlobalPollingService;
import com.garravan.irt.testing.polling.model.CancelPollingRequestRequest;
import com.garravan.irt.testing.polling.model.GlobalPollingRequest;
import com.garravan.irt.testing.polling.model.GlobalPollingRequestStatus;
import com.garravan.irt.testing.rest.dto.polling.GlobalPollingRequestForUI;
import com.garravan.irt.testing.rest.dto.polling.PollingResultsFilter;
import com.garravan.irt.testing.rest.publicapi.v1.dto.polling.GlobalPollingRequestUIDataV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.polling.PollMessagesAndResultsRequestV1;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Internal REST endpoints of the polling of test run messages and results started by users; the
 * public V1 API delegates here.
 */
@Slf4j
@RestController
@RequestMapping("/api/polling")
@RequiredArgsConstructor
public class PollingController {

    private final GlobalPollingService globalPollingService;
    private final TestRunDao testRunDao;
    private final UserSearchService userSearchService;

    /**
     * Starts polling the test runs of the request; data holds the started request.
     */
    @PostMapping(value = "/poll-messages", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto pollMessages(@RequestBody PollMessagesAndResultsRequestV1 request) {
        log.debug("POST /api/polling/poll-messages. Request body: {}", request);
        String organizationId = userSearchService.retrieveOrganizationId();
        GlobalPollingRequest pollingRequest = globalPollingService.startPolling(
            request.getTestRunIds(),
            request.getTestingTemplateRunIds(),
            organizationId,
            userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto.create()
            .data(toUI(pollingRequest, organizationId))
            .message("Polling was successfully started");
    }

    /**
     * The polling requests of the caller's organization matching the filter, newest first; data
     * holds them as GlobalPollingRequestUIDataV1.
     */
    @PostMapping(value = "/result", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getGlobalPollingResultsByFilter(@RequestBody PollingResultsFilter filter) {
        log.debug("POST /api/polling/result. Request body: {}", filter);
        String organizationId = userSearchService.retrieveOrganizationId();
        List<GlobalPollingRequestUIDataV1> result = globalPollingService.getPollingRequests(organizationId).stream()
            .filter(pollingRequest -> CollectionUtils.isEmpty(filter.getPollingRequestIds()) || filter.getPollingRequestIds().contains(pollingRequest.getId()))
            .filter(pollingRequest -> CollectionUtils.isEmpty(filter.getStatuses()) || filter.getStatuses().contains(pollingRequest.getStatus()))
            .map(pollingRequest -> GlobalPollingRequestUIDataV1.buildFromGlobalPollingRequest(toUI(pollingRequest, organizationId)))
            .toList();
        return ResponseDto.create().data(result);
    }

    /**
     * One polling request of the caller's organization; data holds it with its test runs.
     */
    @GetMapping(value = "/result/{pollingRequestId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getPollingResult(@PathVariable("pollingRequestId") String pollingRequestId) {
        log.debug("GET /api/polling/result/{}", pollingRequestId);
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(toUI(globalPollingService.getPollingRequest(pollingRequestId, organizationId), organizationId));
    }

    @PostMapping(value = "/cancel-polling-request", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto cancelPollingRequest(@RequestBody CancelPollingRequestRequest request) {
        log.debug("POST /api/polling/cancel-polling-request. Request body: {}", request);
        if (request == null || StringUtils.isBlank(request.getPollingRequestId())) {
            throw new ApplicationException("Polling request id must be given");
        }
        GlobalPollingRequest pollingRequest = globalPollingService.cancelPollingRequest(request.getPollingRequestId(), userSearchService.retrieveOrganizationId());
        String message = pollingRequest.getStatus() == GlobalPollingRequestStatus.CANCELLED
            ? String.format("Polling request %s was cancelled", pollingRequest.getId())
            : String.format("Polling request %s is already %s", pollingRequest.getId(), pollingRequest.getStatus());
        return ResponseDto.create().message(message);
    }

    private GlobalPollingRequestForUI toUI(GlobalPollingRequest pollingRequest, String organizationId) {
        TestRunSearchCriteria criteria = new TestRunSearchCriteria(organizationId);
        criteria.setTestRunIds(pollingRequest.getTestRunIds());
        List<TestRun> testRuns = testRunDao.searchByCriteria(criteria, false);
        return GlobalPollingRequestForUI.build(pollingRequest, testRuns);
    }
}
