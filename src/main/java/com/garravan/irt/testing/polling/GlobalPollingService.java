package com.garravan.irt.testing.polling;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.testing.polling.cpi.CpiIFlowAutomaticPollingService;
import com.garravan.irt.testing.polling.model.GlobalPollingRequest;
import com.garravan.irt.testing.polling.model.GlobalPollingRequestStatus;

import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Polling of the messages and results of test runs on their test systems, started by users (as
 * opposed to the automatic polling after sending): requests are kept in memory of this node and
 * run one test run after the other on {@link GlobalPollingRoute}, until done or cancelled.
 */
@Slf4j
@Service("globalPollingService")
@RequiredArgsConstructor
public class GlobalPollingService {

    private final Map<String, GlobalPollingRequest> pollingRequests = new ConcurrentHashMap<>();

    private final TestRunDao testRunDao;
    private final CpiIFlowAutomaticPollingService cpiIFlowAutomaticPollingService;
    private final ProducerTemplate producerTemplate;

    /**
     * Starts polling the test runs given by id and those of the given testing template runs (of
     * the organization) and returns the registered request.
     */
    public GlobalPollingRequest startPolling(List<String> testRunIds, List<String> testingTemplateRunIds, String organizationId, String createdBy) {
        LinkedHashSet<String> resolvedTestRunIds = new LinkedHashSet<>();
        if (CollectionUtils.isNotEmpty(testRunIds)) {
            TestRunSearchCriteria criteria = new TestRunSearchCriteria(organizationId);
            criteria.setTestRunIds(testRunIds);
            resolvedTestRunIds.addAll(testRunDao.searchByCriteria(criteria, false).stream().map(AbstractEntity::getId).toList());
        }
        if (CollectionUtils.isNotEmpty(testingTemplateRunIds)) {
            TestRunSearchCriteria criteria = new TestRunSearchCriteria(organizationId);
            criteria.setTestingTemplateRunIds(testingTemplateRunIds);
            resolvedTestRunIds.addAll(testRunDao.searchByCriteria(criteria, false).stream().map(AbstractEntity::getId).toList());
        }
        if (resolvedTestRunIds.isEmpty()) {
            throw new ApplicationException("No test runs to poll were found");
        }
        GlobalPollingRequest pollingRequest = new GlobalPollingRequest(organizationId, createdBy, List.copyOf(resolvedTestRunIds));
        pollingRequests.put(pollingRequest.getId(), pollingRequest);
        // Inside a transaction (the inbound correlation) the polling starts once its message runs are committed.
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    producerTemplate.sendBody(GlobalPollingRoute.GLOBAL_POLLING_ENDPOINT, pollingRequest.getId());
                }
            });
        } else {
            producerTemplate.sendBody(GlobalPollingRoute.GLOBAL_POLLING_ENDPOINT, pollingRequest.getId());
        }
        return pollingRequest;
    }

    /**
     * Polls the test runs of the request one by one; stops early when the request is cancelled.
     */
    public void poll(@Body String pollingRequestId) {
        GlobalPollingRequest pollingRequest = pollingRequests.get(pollingRequestId);
        if (pollingRequest == null) {
            return;
        }
        try {
            for (String testRunId : pollingRequest.getTestRunIds()) {
                if (pollingRequest.getStatus() != GlobalPollingRequestStatus.RUNNING) {
                    return;
                }
                if (cpiIFlowAutomaticPollingService.pollTestRun(testRunId)) {
                    pollingRequest.getPolledTestRunIds().add(testRunId);
                } else {
                    pollingRequest.getNotPolledTestRunIds().add(testRunId);
                }
            }
            finish(pollingRequest, GlobalPollingRequestStatus.FINISHED, null);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            finish(pollingRequest, GlobalPollingRequestStatus.FAILED, "Polling was interrupted");
        } catch (Exception ex) {
            log.error("Polling request {} failed", pollingRequestId, ex);
            finish(pollingRequest, GlobalPollingRequestStatus.FAILED, ex.getMessage());
        }
    }

    public GlobalPollingRequest getPollingRequest(String pollingRequestId, String organizationId) {
        GlobalPollingRequest pollingRequest = pollingRequests.get(pollingRequestId);
        if (pollingRequest == null || !organizationId.equals(pollingRequest.getOrganizationId())) {
            throw new ObjectNotFoundException(String.format("Polling request %s was not found", pollingRequestId));
        }
        return pollingRequest;
    }

    /**
     * The polling requests of the organization, newest first.
     */
    public List<GlobalPollingRequest> getPollingRequests(String organizationId) {
        return pollingRequests.values().stream()
            .filter(pollingRequest -> organizationId.equals(pollingRequest.getOrganizationId()))
            .sorted(Comparator.comparing(GlobalPollingRequest::getCreationDate).reversed())
            .toList();
    }

    /**
     * Cancels a running request; the test run being polled is finished first. A request no longer
     * running is left as it is.
     */
    public GlobalPollingRequest cancelPollingRequest(String pollingRequestId, String organizationId) {
        GlobalPollingRequest pollingRequest = getPollingRequest(pollingRequestId, organizationId);
        synchronized (pollingRequest) {
            if (pollingRequest.getStatus() == GlobalPollingRequestStatus.RUNNING) {
                finish(pollingRequest, GlobalPollingRequestStatus.CANCELLED, null);
            }
        }
        return pollingRequest;
    }

    private static void finish(GlobalPollingRequest pollingRequest, GlobalPollingRequestStatus status, String errorMessage) {
        synchronized (pollingRequest) {
            if (pollingRequest.getStatus() != GlobalPollingRequestStatus.RUNNING) {
                return;
            }
            pollingRequest.setStatus(status);
            pollingRequest.setErrorMessage(errorMessage);
            pollingRequest.setFinishDate(new Date());
        }
    }
}
