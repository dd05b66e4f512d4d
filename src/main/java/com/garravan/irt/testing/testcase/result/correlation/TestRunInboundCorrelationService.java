package com.garravan.irt.testing.testcase.result.correlation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.testing.polling.GlobalPollingService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunInboundCorrelationUpdateRequestV1;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores which message of the test system belongs to each recorded inbound message of a test run
 * (the correlation id the results are polled by) and, when asked, starts polling the results.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestRunInboundCorrelationService {

    private final TestRunDao testRunDao;
    private final MessageRunDao messageRunDao;
    private final GlobalPollingService globalPollingService;

    /**
     * Returns the id of the started polling request, or null when polling was not asked for.
     */
    @Transactional
    public String updateInboundCorrelations(TestRunInboundCorrelationUpdateRequestV1 request, String organizationId) {
        log.debug("#updateInboundCorrelations: {}, {}", request, organizationId);
        if (StringUtils.isBlank(request.getTestRunId())) {
            throw new ApplicationException("Test run id must be defined");
        }
        if (CollectionUtils.isEmpty(request.getInboundCorrelations())) {
            throw new ApplicationException("Inbound correlations must be defined");
        }
        TestRun testRun = testRunDao.getByIdAndOrganizationId(request.getTestRunId(), organizationId);
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find test run with id %s", request.getTestRunId()));
        }
        // The results are polled from the message processing logs of Cloud Integration.
        if (request.isStartPollingAfterCorrelation() && testRun.getDeserializedAdditionalData().getTestSystemPlatform() != Platform.CPI) {
            throw new ApplicationException("Polling after correlation is supported only for test runs on Cloud Integration test systems");
        }

        for (TestRunInboundCorrelationUpdateRequestV1.InboundCorrelationV1 correlation : request.getInboundCorrelations()) {
            if (StringUtils.isBlank(correlation.getInboundMessageId()) || StringUtils.isBlank(correlation.getCorrelationId())) {
                throw new ApplicationException(String.format("Inbound message id and correlation id must be defined: %s", correlation));
            }
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRun.getId(), correlation.getInboundMessageId(), false);
            boolean isNew = messageRun == null;
            if (isNew) {
                messageRun = new MessageRun();
                messageRun.setOrganizationId(organizationId);
                messageRun.setTestRunId(testRun.getId());
                messageRun.setInboundMessageId(correlation.getInboundMessageId());
                messageRun.setHasConfidentialData(testRun.isHasConfidentialData());
            }
            messageRun.setRunStatus(MessageRunStatus.SENT);
            messageRun.setSendingDate(new Date());
            messageRun.setErrorMessage(null);
            if (StringUtils.isNotBlank(correlation.getExternalMessageId())) {
                messageRun.setExternalMessageId(correlation.getExternalMessageId());
            }
            messageRun.getDeserializedAdditionalData().setCorrelationId(correlation.getCorrelationId());
            messageRun.serializeAdditionalData();
            if (isNew) {
                messageRunDao.insert(messageRun, false);
            } else {
                messageRunDao.update(messageRun, false);
            }
        }

        if (!request.isStartPollingAfterCorrelation()) {
            return null;
        }
        return globalPollingService.startPolling(List.of(testRun.getId()), null, organizationId, AuthorizationUtils.getPrincipalName()).getId();
    }
}
