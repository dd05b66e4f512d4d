/*
 * Turns import, completion, batch import, rollback and check-import requests into
 * StartTransportProcessRequest objects through the factory, checks them, and starts transport
 * processes for them. Each public method that does not return early ends in
 * createAndStartTransportProcesses (completeBatchImport gets there through completeTransports).
 * That method marks each transport in the DAO, registers the processes with the manager, and then
 * either leaves them to initial synchronization or sends them to a SEDA Camel endpoint. On any
 * exception, the processes for those requests are finished with an error message and the exception
 * is rethrown. Results hold the request ids of the started processes.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchRollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteBatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteTransportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.RollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartMultipleTransportProcessesResult;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartSingleTransportProcessResult;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequestFactory;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.StartTransportProcessRequestValidator;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.TransportPermissionsValidator;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.request.BatchImportRequestConsistencyValidator;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.request.CheckImportRequestConsistencyValidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
class TransportProcessStarter implements StartTransportProcessApi {

    /**
     * Used to search transports by batch id and to save each transport's updated import-process
     * info before its process is registered.
     */
    private final TransportDao transportDao;
    private final TransportProcessManager transportProcessManager;
    private final StartTransportProcessRequestFactory startTransportProcessRequestFactory;
    private final StartTransportProcessRequestValidator startTransportProcessRequestValidator;
    private final TransportPermissionsValidator transportPermissionsValidator;
    private final BatchImportRequestConsistencyValidator batchImportRequestConsistencyValidator;
    private final CheckImportRequestConsistencyValidator checkImportRequestConsistencyValidator;
    /**
     * Decides whether an initial synchronization stage is started; if it returns any
     * synchronization requests, the SEDA send is skipped.
     */
    private final TransportProcessSynchronizationService transportProcessSynchronizationService;
    /**
     * Used only in failure handling, to finish processes that may already have been registered.
     */
    private final TransportProcessFinalizer transportProcessFinalizer;
    /**
     * Camel producer used to hand registered processes to the seda:executeTransportProcesses
     * endpoint without waiting for them to run.
     */
    private final ProducerTemplate producerTemplate;

    @Override
    public StartSingleTransportProcessResult importTransport(ImportRequest request) {
        log.debug("Starting import of transport by request {}", request);
        request.validate();

        StartTransportProcessRequest startTransportProcessRequest = startTransportProcessRequestFactory.create(request);
        startTransportProcessRequestValidator.validateStartTransportProcessRequest(startTransportProcessRequest);

        createAndStartTransportProcesses(Collections.singletonList(startTransportProcessRequest), request);

        return prepareStartSingleTransportProcessResult(startTransportProcessRequest);
    }

    @Override
    public StartMultipleTransportProcessesResult completeTransports(CompleteTransportRequest request) {
        log.debug("Starting completion of transport by request {}", request);
        request.validate();

        List<StartTransportProcessRequest> startTransportProcessRequests = startTransportProcessRequestFactory.create(request);

        // The first request that fails the permission check throws before any transport is updated
        // or registered, so nothing needs cleaning up.
        requireThatTransportCompletionIsPossible(startTransportProcessRequests);

        return createAndStartTransportProcesses(startTransportProcessRequests, request);
    }

    @Override
    public StartMultipleTransportProcessesResult importTransportsInBatch(BatchImportRequest request) {
        log.debug("Starting batch import by request {}", request);

        // An empty id list returns an empty result with no validation, database access or process
        // registration.
        if (request.getTransportIds().isEmpty()) {
            return new StartMultipleTransportProcessesResult();
        }

        batchImportRequestConsistencyValidator.requireThatBatchImportRequestIsConsistent(request);

        List<StartTransportProcessRequest> startTransportProcessRequests = startTransportProcessRequestFactory.create(request);
        startTransportProcessRequests.forEach(startTransportProcessRequestValidator::validateStartTransportProcessRequest);

        return createAndStartTransportProcesses(startTransportProcessRequests, request);
    }

    @Override
    public StartMultipleTransportProcessesResult completeBatchImport(CompleteBatchImportRequest request) {
        log.debug("Starting completion of batch import by request {}", request);
        request.validate();

        // Finds only active transports in the request's organization that carry the given batch
        // id, using the batch SQL session when the request asks for it.
        List<Transport> transportsFoundByBatchId = transportDao.searchByCriteria(
                TransportSearchCriteria.builder(request.getOrganizationId())
                        .batchIds(Collections.singletonList(request.getBatchId()))
                        .active(true)
                        .build(),
                request.isUseBatchSqlSession()
        );
        // An empty search result is an argument error here. The batch-import and check-import
        // paths instead treat an empty id list as an empty result.
        if (transportsFoundByBatchId.isEmpty()) {
            throw new IllegalArgumentException("No active transports were found by batch id " + request.getBatchId());
        }

        // Re-enters completeTransports with the found transport ids and the caller's user and
        // organization data, so every found transport still goes through the permission check.
        return completeTransports(
                CompleteTransportRequest.create(
                        transportsFoundByBatchId.stream().map(AbstractEntity::getId).collect(Collectors.toList()),
                        request.getCurrentUserName(),
                        request.getCurrentUserTechnicalId(),
                        request.getOrganizationId(),
                        request.isUseBatchSqlSession()
                )
        );
    }

    @Override
    public StartSingleTransportProcessResult rollbackTransport(RollbackRequest request) {
        log.debug("Starting rollback of transport by request {}", request);
        request.validate();

        StartTransportProcessRequest startTransportProcessRequest = startTransportProcessRequestFactory.create(request);
        startTransportProcessRequestValidator.validateStartTransportProcessRequest(startTransportProcessRequest);

        createAndStartTransportProcesses(Collections.singletonList(startTransportProcessRequest), request);

        return prepareStartSingleTransportProcessResult(startTransportProcessRequest);
    }

    @Override
    public StartMultipleTransportProcessesResult rollbackTransportsInBatch(BatchRollbackRequest request) {
        log.debug("Starting batch rollback by request {}", request);
        request.validate();

        // The factory may return fewer start requests than the batch holds, or none at all. An
        // empty list is rejected in requireThatBatchRollbackIsPossible.
        List<StartTransportProcessRequest> startTransportProcessRequests = startTransportProcessRequestFactory.create(request);

        requireThatBatchRollbackIsPossible(startTransportProcessRequests);

        return createAndStartTransportProcesses(startTransportProcessRequests, request);
    }

    @Override
    public StartMultipleTransportProcessesResult checkImportForPiFileOrCtsTransports(CheckImportRequest request) {
        log.debug("Starting check import by request {}", request);

        if (request.getTransportIds().isEmpty()) {
            return new StartMultipleTransportProcessesResult();
        }

        checkImportRequestConsistencyValidator.requireThatCheckImportRequestIsConsistent(request);

        List<StartTransportProcessRequest> startTransportProcessRequests = startTransportProcessRequestFactory.create(request);
        startTransportProcessRequests.forEach(startTransportProcessRequestValidator::validateStartTransportProcessRequest);

        return createAndStartTransportProcesses(startTransportProcessRequests, request);
    }

    private void requireThatTransportCompletionIsPossible(List<StartTransportProcessRequest> startTransportProcessRequests) {
        startTransportProcessRequests.forEach(transportPermissionsValidator::requireThatUserAllowedToDoTransport);
    }

    /**
     * Rejects an empty list with a message listing the rollback criteria. Only the first request
     * gets the permission check: with three requests, the second and third are not checked here.
     */
    private void requireThatBatchRollbackIsPossible(List<StartTransportProcessRequest> startTransportProcessRequests) {
        if (startTransportProcessRequests.isEmpty()) {
            throw new ApplicationException(
                    "No transports in current batch can be rolled back. "
                            + "You can start batch rollback only if at least one transport fully match the following criteria: \n"
                            + "1. Landscape Item is not the same as Source Landscape Item.\n"
                            + "2. Landscape Item is last processed item.\n"
                            + "3. At least one of Transport Items was successfully imported."
            );
        }

        StartTransportProcessRequest firstStartTransportProcessRequest = startTransportProcessRequests.get(0);
        transportPermissionsValidator.requireThatUserAllowedToDoTransport(firstStartTransportProcessRequest);
    }

    /**
     * Registration and the start both run inside the try, so a failure in the DAO update, in
     * registration, in synchronization or in the send triggers cleanup. On success, the result
     * lists every request id in input order.
     */
    private StartMultipleTransportProcessesResult createAndStartTransportProcesses(
            List<StartTransportProcessRequest> startTransportProcessRequests,
            AbstractProcessRequest request
    ) {
        try {
            startTransportProcessesAsynchronously(
                    registerNewTransportProcesses(startTransportProcessRequests),
                    request
            );
            return prepareStartMultipleTransportProcessesResult(startTransportProcessRequests);
        } catch (Exception ex) {
            handleExceptionAndDeleteRegisteredTransportProcesses(ex, startTransportProcessRequests, request);
            // The original exception reaches the caller after cleanup; cleanup errors are only
            // logged.
            throw ex;
        }
    }

    /**
     * Every transport is updated before any process is registered. If an update fails partway, the
     * transports saved earlier keep their new import info, and the caller's cleanup only tries to
     * finish processes.
     */
    private List<TransportProcess> registerNewTransportProcesses(List<StartTransportProcessRequest> startTransportProcessRequests) {
        startTransportProcessRequests.forEach(startTransportProcessRequest -> {
            Transport transport = startTransportProcessRequest.getTransport();
            transport.initImportProcessInfoOnImportOrRollbackStart(
                    startTransportProcessRequest.getRequestId(), startTransportProcessRequest.isRollback()
            );
            // The batch id is written to the transport only for batch imports; other request kinds
            // keep whatever batch id the transport already has.
            if (startTransportProcessRequest.isBatchImport()) {
                transport.setBatchId(startTransportProcessRequest.getBatchId());
            }
            transportDao.update(transport, startTransportProcessRequest.isUseBatchSqlSession());
        });
        // Registration gets the full list only after all DAO updates have succeeded.
        return transportProcessManager.registerNewTransportProcesses(startTransportProcessRequests);
    }

    private void startTransportProcessesAsynchronously(
            List<TransportProcess> transportProcesses,
            AbstractProcessRequest request
    ) {
        // When initial synchronization is not skipped and the service returns at least one
        // synchronization request, this method returns without sending anything to the SEDA
        // endpoint. An empty list falls through to the send.
        if (!request.isSkipInitialSynchronization()) {
            List<CttSynchronizationRequest> initialSynchronizationRequests = transportProcessSynchronizationService.startInitialSynchronization(
                    transportProcesses, request
            );
            if (!initialSynchronizationRequests.isEmpty()) {
                return;
            }
        }

        log.debug("Initial synchronization stage is not needed for current set of transport processes, executing further stage");
        // The organization and batch-mode flag go as headers because the body is just the list of
        // processes.
        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", request.getOrganizationId());
        headers.put("batchMode", request.isUseBatchSqlSession());
        // InOnly with a SEDA endpoint queues the exchange and returns without a reply, so process
        // execution runs apart from this call. Failures in that later run do not reach the catch
        // block in createAndStartTransportProcesses.
        producerTemplate.sendBodyAndHeaders(
                "seda:executeTransportProcesses", ExchangePattern.InOnly, transportProcesses, headers
        );
    }

    private void handleExceptionAndDeleteRegisteredTransportProcesses(
            Exception ex,
            List<StartTransportProcessRequest> startTransportProcessRequests,
            AbstractProcessRequest request
    ) {
        // One message names the request type, the request, the technical ids of all related
        // transports and the cause. The same text is logged and passed to the finalizer as each
        // process's error.
        String errorMessage = String.format(
                "Processing of %s request %s failed. Related transports: %s. Cause: %s",
                request.getClass().getSimpleName(),
                request,
                startTransportProcessRequests.stream()
                        .map(startTransportProcessRequest -> startTransportProcessRequest.getTransport().getTechnicalTransportId())
                        .collect(Collectors.toList()),
                ex.getMessage()
        );
        log.error(errorMessage, ex);
        startTransportProcessRequests.forEach(startTransportProcessRequest -> {
            // Each finish attempt is caught separately, so one failure does not stop the remaining
            // requests from being finished. Such a failure also does not replace the original
            // exception that the caller rethrows.
            try {
                transportProcessFinalizer.finishTransportProcessIfRegistered(startTransportProcessRequest.getRequestId(), errorMessage);
            } catch (Exception finishProcessEx) {
                log.error(
                        String.format(
                                "Error occurred during finishing transport process %s: %s",
                                startTransportProcessRequest.getRequestId(),
                                ExceptionUtils.getMessage(finishProcessEx)
                        ),
                        finishProcessEx
                );
            }
        });
    }

    /**
     * Wraps only the request id. Callers get this id even though the process may still be waiting
     * for synchronization or queued on the SEDA endpoint.
     */
    private StartSingleTransportProcessResult prepareStartSingleTransportProcessResult(StartTransportProcessRequest startTransportProcessRequest) {
        return new StartSingleTransportProcessResult(
                startTransportProcessRequest.getRequestId()
        );
    }

    /**
     * Ids are taken from the start requests rather than from the registered TransportProcess
     * objects, so the order follows the factory's output.
     */
    private StartMultipleTransportProcessesResult prepareStartMultipleTransportProcessesResult(
            List<StartTransportProcessRequest> startTransportProcessRequests
    ) {
        return new StartMultipleTransportProcessesResult(
                startTransportProcessRequests.stream()
                        .map(StartTransportProcessRequest::getRequestId)
                        .collect(Collectors.toList())
        );
    }

}
