package com.garravan.irt.testing.rest;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunsSearchRequestV1;

import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Internal REST endpoints of test runs; the public V1 API delegates its search and report
 * download here.
 */
@Slf4j
@RestController
@RequestMapping("/api/test-run")
@RequiredArgsConstructor
public class TestRunController {

    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final UserSearchService userSearchService;

    /**
     * Test runs of the caller's organization matching the ids of the request; data holds the list.
     */
    @PostMapping(value = "/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto searchTestRuns(@RequestBody TestRunsSearchRequestV1 request) {
        log.debug("POST /api/test-run/search. Request body: {}", request);
        TestRunSearchCriteria criteria = new TestRunSearchCriteria(userSearchService.retrieveOrganizationId());
        criteria.setTestRunIds(request.getTestRunIds());
        criteria.setTestCaseIds(request.getTestCaseIds());
        criteria.setTestingTemplateRunIds(request.getTestingTemplateRunIds());
        List<TestRun> testRuns = testRunDao.searchByCriteria(criteria, false);
        return ResponseDto.create().data(testRuns);
    }

    /**
     * The built report of the run when one was stored, otherwise a CSV with one line per test run
     * result. Sets the file name on the response.
     */
    @GetMapping(value = "/report/{testRunId}/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public byte[] getTestRunReport(@PathVariable("testRunId") String testRunId, HttpServletResponse httpServletResponse) throws Exception {
        log.debug("GET /api/test-run/report/{}/download", testRunId);
        String organizationId = userSearchService.retrieveOrganizationId();
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId);
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find test run with id %s", testRunId));
        }
        if (StringUtils.isNotEmpty(testRun.getExcelReportId())) {
            BlobStoreEntry report = blobStoreEntryDao.getByIdAndOrganizationId(testRun.getExcelReportId(), organizationId, false);
            if (report != null) {
                setFileName(httpServletResponse, report.getNameWithExtension("xlsx"));
                return report.getDecompressedPayload();
            }
        }
        TestRunResultSearchCriteria criteria = new TestRunResultSearchCriteria(organizationId);
        criteria.setTestRunIds(Collections.singletonList(testRunId));
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(criteria, false);
        StringBuilder csv = new StringBuilder("Test run result id;Inbound message id;Expected message id;Order number;Status;Receiving date;Duration (ms);Error\n");
        for (TestRunResult testRunResult : testRunResults) {
            csv.append(csvValue(testRunResult.getId())).append(';')
                .append(csvValue(testRunResult.getInboundMessageId())).append(';')
                .append(csvValue(testRunResult.getExpectedMessageId())).append(';')
                .append(csvValue(testRunResult.getOrderNumber())).append(';')
                .append(csvValue(testRunResult.getResultStatus())).append(';')
                .append(csvValue(testRunResult.getReceivingDate())).append(';')
                .append(testRunResult.getDuration()).append(';')
                .append(csvValue(testRunResult.getDeserializedAdditionalData().getErrorMessage()))
                .append('\n');
        }
        setFileName(httpServletResponse, String.format("test-run-report-%s.csv", testRunId));
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void setFileName(HttpServletResponse httpServletResponse, String fileName) {
        httpServletResponse.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", fileName));
    }

    private static String csvValue(Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString();
        if (StringUtils.containsAny(text, ';', '"', '\n', '\r')) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }
}
