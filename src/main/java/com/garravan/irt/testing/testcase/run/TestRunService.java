package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestMessageGroupData;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.testing.testsuite.run.TestingTemplateRunService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Test run steps of the message sending route: the messages to send again and the failure of a
 * whole run.
 */
@Slf4j
@Service("testRunService")
@RequiredArgsConstructor
public class TestRunService {

    private final TestRunMapper testRunMapper;
    private final TestRunDao testRunDao;
    private final MessageRunDao messageRunDao;
    private final TestingTemplateRunService testingTemplateRunService;

    /**
     * The messages of the test runs whose earlier sending failed (message run SENT_WITH_ERROR).
     */
    public List<TestMessageGroupData> getTestMessageGroupDataListForResendMessages(@Body List<String> testRunIds,
                                                                                  @Header("organizationId") String organizationId,
                                                                                  @Header("batchMode") Boolean batchMode) {
        Set<String> failedKeys = messageRunDao.searchByCriteria(new MessageRunSearchCriteria(organizationId, null, null, null, testRunIds), Boolean.TRUE.equals(batchMode))
            .stream()
            .filter(messageRun -> messageRun.getRunStatus() == MessageRunStatus.SENT_WITH_ERROR)
            .map(messageRun -> key(messageRun.getTestRunId(), messageRun.getInboundMessageId()))
            .collect(Collectors.toSet());
        return testRunMapper.selectMessagesForRegressionTestRunning(testRunIds).stream()
            .filter(data -> failedKeys.contains(key(data.getTestRunId(), data.getInboundMessageId())))
            .toList();
    }

    /**
     * Marks the test runs FAILED with the error message of the route, and finishes their test suite
     * runs whose test runs all ended.
     */
    public void handleErrorDuringTestRunning(@Header("testRunIds") List<String> testRunIds,
                                             @Header("errorMessage") String errorMessage,
                                             @Header("batchMode") Boolean batchMode) {
        if (CollectionUtils.isEmpty(testRunIds)) {
            return;
        }
        for (String testRunId : testRunIds) {
            TestRun testRun = testRunMapper.getById(testRunId);
            if (testRun == null) {
                continue;
            }
            testRun.setStatus(TestRunStatus.FAILED);
            testRun.setMessage(errorMessage);
            testRunDao.update(testRun, Boolean.TRUE.equals(batchMode));
            if (testRun.getTestingTemplateRunId() != null) {
                testingTemplateRunService.finishTestingTemplateRunIfTestRunsEnded(testRun.getTestingTemplateRunId(), testRun.getOrganizationId());
            }
        }
    }

    private static String key(String testRunId, String inboundMessageId) {
        return testRunId + "|" + inboundMessageId;
    }
}
