/*
 * Activates, deactivates and updates agreements by starting a remote agreement task and then
 * polling that task until it reaches a final status or times out. Each operation first loads the
 * agent scoped to the organization and builds a request context from it, and that context is
 * reused for the start call and for every status poll. The final status is turned into a log entry
 * or an ApplicationException. Deletion is a single direct call with no polling, and
 * findActivatedAgreementIds filters all agreement metadata down to the requested ids whose
 * lifecycle says they are activated.
 */
package com.garravan.irt.service.agreement.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.AgreementTasksClient;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.agreement_tasks.AgreementTaskResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.AgreementTaskServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.util.retry.RetryResult;
import com.garravan.irt.common.util.retry.RetryUtils;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * The class provides methods
 * for activating and deactivating agreements for execution purposes
 * using TPM agreementTasks API
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementTaskService implements AgreementTaskServiceFacade {

    /**
     * Polling schedule: the first status check happens immediately, then repeats every 5 seconds
     * until 5 × 60 = 300 seconds have passed; all values go to RetryUtils in seconds.
     */
    private static final int INITIAL_WAITING_PERIOD = 0;
    private static final int STATUS_CHECK_INTERVAL_SECONDS = 5;
    private static final int STATUS_CHECK_TIMEOUT_MINUTES = 5;
    /**
     * Statuses that stop polling; any other status means the task is still running and keeps the
     * loop going.
     */
    private static final Set<String> FINAL_STATUSES = Set.of("FAILED", "COMPLETED");

    private final AgentDao agentDao;
    private final AgreementClient agreementClient;
    private final AgreementTasksClient agreementTasksClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Blocks the calling thread until the deploy task finishes; it throws ApplicationException if
     * polling times out or the task ends FAILED.
     */
    public void activateAgreement(String agentId, String agreementId, String organizationId) {
        log.debug("#activateAgreement: agentId = {}, agreementId = {}, organizationId ={}", agentId, agreementId, organizationId);
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        final RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        AgreementTaskResponse agreementTaskResponse = agreementTasksClient.deployAgreement(requestContext, agreementId);

        AgreementTaskResponse taskResponse = checkAgreementStatus(requestContext, agreementTaskResponse.taskId());
        handleResult(taskResponse, "activated", agreementId);
    }

    /**
     * Same flow as activation, but it starts an undeploy task.
     */
    public void deactivateAgreement(String agentId, String agreementId, String organizationId) {
        log.debug("#deactivateAgreement: agentId = {}, agreementId = {}, organizationId ={}", agentId, agreementId, organizationId);
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        final RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        AgreementTaskResponse agreementTaskResponse = agreementTasksClient.undeployAgreement(requestContext, agreementId);
        AgreementTaskResponse taskResponse = checkAgreementStatus(requestContext, agreementTaskResponse.taskId());
        handleResult(taskResponse, "deactivated", agreementId);
    }

    /**
     * The transaction ids are passed through unchanged to the redeploy call, and the resulting
     * task is polled just like activation.
     */
    public void updateAgreement(String agentId, String agreementId, List<String> transactionIds, String organizationId) {
        log.debug(
            "#updateAgreement: agentId = {}, agreementId = {}, transactionIds = {}, organizationId ={}",
            agentId,
            agreementId,
            transactionIds,
            organizationId
        );
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        final RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        AgreementTaskResponse agreementTaskResponse = agreementTasksClient.redeployAgreement(requestContext, agreementId, transactionIds);
        AgreementTaskResponse taskResponse = checkAgreementStatus(requestContext, agreementTaskResponse.taskId());
        handleResult(taskResponse, "updated", agreementId);
    }

    /**
     * No task is polled and no result is checked here; whatever agreementClient.deleteAgreement
     * does on failure is what the caller sees.
     */
    public void deleteAgreement(String agentId, String agreementId, String organizationId) {
        log.debug("#deleteAgreement: agentId = {}, agreementId = {}, organizationId ={}", agentId, agreementId, organizationId);
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        agreementClient.deleteAgreement(requestContext, agreementId);
    }

    @Override
    public Set<String> findActivatedAgreementIds(
        String agentId,
        Collection<String> agreementIds,
        String organizationId
    ) {
        log.debug("#findActivatedAgreementIds: agentId = {}, agreementIds = {}, organizationId = {}", agentId, agreementIds, organizationId);

        // CollectionUtils.isEmpty also treats null as empty, so null or empty input returns an
        // immutable empty set without loading the agent or calling the remote service.
        if (CollectionUtils.isEmpty(agreementIds)) {
            return Set.of();
        }

        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // Copying into a HashSet merges duplicate ids and makes each membership test in the filter
        // below constant-time.
        Set<String> requestedAgreementIds = new HashSet<>(agreementIds);

        // Fetches metadata for every agreement visible in the context, then keeps the requested
        // ones; ids with no matching agreement are absent from the result, and agreements without
        // lifecycle metadata count as not activated.
        return agreementClient.getAllMetadata(requestContext).stream()
            .filter(agreement -> requestedAgreementIds.contains(agreement.getObjectId()))
            .filter(agreement -> agreement.getAgreementLifeCycleMetadata() != null
                && agreement.getAgreementLifeCycleMetadata().isActivated())
            .map(TpmObjectMetadata::getObjectId)
            .collect(Collectors.toSet());
    }

    private AgreementTaskResponse checkAgreementStatus(RequestContext requestContext, String taskId) {
        // Each attempt fetches the task status and logs the elapsed whole seconds (e.g. 7400 ms
        // logs as 7); the predicate ends polling once the status is COMPLETED or FAILED.
        RetryResult<AgreementTaskResponse> retryResult = RetryUtils.executeInCurrentThreadPeriodically(
            retryTaskProgress -> {
                AgreementTaskResponse statusResponse = agreementTasksClient.checkAgreementStatus(requestContext, taskId);
                log.debug(
                        "Waiting for {} seconds: Task {} status = {}",
                        retryTaskProgress.elapsedTimeMillis() / 1000,
                        taskId,
                        statusResponse.executionStatus().status());
                return statusResponse;
            },
            statusResponse -> FINAL_STATUSES.contains(statusResponse.executionStatus().status()),
            INITIAL_WAITING_PERIOD,
            STATUS_CHECK_INTERVAL_SECONDS,
            STATUS_CHECK_TIMEOUT_MINUTES * 60,
            TimeUnit.SECONDS
        );

        // The response's status is not dereferenced until after the timeout check below, so a
        // timed-out run ends in the exception rather than in the completion log.
        AgreementTaskResponse agreementResponse = retryResult.result();
        long timePassedInSeconds = retryResult.timePassedMillis() / 1000;

        if (retryResult.timeoutElapsed()) {
            log.error("Agreement status check timeout for task: {} after {} seconds", taskId, timePassedInSeconds);
            throw new ApplicationException("Agreement status check timeout for task: " + taskId);
        }

        log.debug(
            "Agreement status check completed for task: {} in {} seconds with status: {}",
            taskId,
            timePassedInSeconds,
            agreementResponse.executionStatus().status()
        );
        return agreementResponse;
    }

    /**
     * COMPLETED only logs, and FAILED throws with the whole response in the message. Any other
     * status is logged as a warning and the method returns normally, so the calling operation
     * finishes without an exception.
     */
    private void handleResult(AgreementTaskResponse statusResponse, String action, String agreementId) {
        String status = statusResponse.executionStatus().status();
        switch (status) {
            case "COMPLETED" -> log.info("Agreement {} successfully {}", agreementId, action);
            case "FAILED" -> {
                log.warn("Agreement {} {} failed: {}", agreementId, action, statusResponse);
                throw new ApplicationException("Operation failed for agreement " + agreementId + ", Response: " + statusResponse);
            }
            default -> log.warn("Agreement {} {} ended with unexpected response: {}", agreementId, action, status);
        }
    }
}
