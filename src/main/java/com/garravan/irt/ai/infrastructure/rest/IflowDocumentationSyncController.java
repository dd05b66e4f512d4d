/*
 * Exposes REST endpoints to start, poll and cancel an asynchronous sync of iFlow documentation
 * embeddings for an agent. Starting a sync delegates to IflowDocumentationSyncStarter and returns
 * a process id straight away. The client passes that id back to poll for the result or to cancel.
 * Both the poll and cancel handlers fetch the shared process context from
 * IflowDocumentationSyncProcessManager and pass it through validateOrganizationAccess before
 * reading or changing it. Cancelling only sets a flag and appends a progress line on that context;
 * this controller does not stop any work itself.
 */
package com.garravan.irt.ai.infrastructure.rest;

import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncMode;
import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncProcessContext;
import com.garravan.irt.ai.infrastructure.documentation.sync.IflowDocumentationSyncProcessManager;
import com.garravan.irt.ai.infrastructure.documentation.sync.IflowDocumentationSyncStarter;
import com.garravan.irt.ai.infrastructure.rest.dto.IflowDocumentationSyncRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/ai/iflow-documentation-embeddings/sync")
@RequiredArgsConstructor
public class IflowDocumentationSyncController {

    private final IflowDocumentationSyncStarter iflowDocumentationSyncStarter;
    private final IflowDocumentationSyncProcessManager iflowDocumentationSyncProcessManager;
    private final UserSearchService userSearchService;

    /**
     * Get the sync process result by process ID.
     *
     * @param processId the (request) process ID
     */
    @GetMapping(path = "/result/{processId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSyncResult(@PathVariable String processId) {
        log.debug("GET /api/ai/iflow-documentation-embeddings/sync/result/{}", processId);
        String organizationId = userSearchService.retrieveOrganizationId();
        IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext = iflowDocumentationSyncProcessManager.get(processId);
        // The context is checked before it is returned, so a caller cannot read a process that
        // belongs to another organization even if it knows the id.
        validateOrganizationAccess(organizationId, iflowDocumentationSyncProcessContext);
        return ResponseDto.create().data(iflowDocumentationSyncProcessContext);
    }

    /**
     * Start a sync process (async). Returns the process ID immediately; progress can be fetched by that ID.
     * The sync mode defaults to BOTH when the request does not specify one.
     */
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ResponseDto sync(@Valid @RequestBody IflowDocumentationSyncRequest request) {
        log.debug("POST /api/ai/iflow-documentation-embeddings/sync agentId={}, syncMode={}",
                request.agentId(), request.syncMode());

        String organizationId = userSearchService.retrieveOrganizationId();
        // A missing syncMode defaults to BOTH, so a body that carries only an agentId starts a
        // BOTH sync.
        IflowDocumentationSyncMode syncMode = request.syncMode() != null ? request.syncMode() : IflowDocumentationSyncMode.BOTH;
        String processId = iflowDocumentationSyncStarter.start(request.agentId(), organizationId, syncMode);

        // The response is 202 Accepted with the process id as data, returned before the sync
        // finishes. The message warns that force sync uses real-time OpenAI API calls.
        return ResponseDto.create()
                .data(processId)
                .message("Sync started. Force sync uses real-time OpenAI API calls which will be more expensive than batch processing.");
    }

    /**
     * Request cancellation of an in-progress sync process.
     */
    @PostMapping(path = "/cancel/{processId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelSync(@PathVariable String processId) {
        log.debug("POST /api/ai/iflow-documentation-embeddings/sync/cancel/{}", processId);
        String organizationId = userSearchService.retrieveOrganizationId();
        IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext = iflowDocumentationSyncProcessManager.get(processId);
        // Validation runs before any change, so a process from another organization is never
        // marked cancelled.
        validateOrganizationAccess(organizationId, iflowDocumentationSyncProcessContext);
        // Only a flag on the shared context is set here; the running process is not interrupted by
        // this call, and the logged line records the request in its progress.
        iflowDocumentationSyncProcessContext.setCancelled(true);
        iflowDocumentationSyncProcessContext.logProgress("Cancellation requested by user.");
        return ResponseDto.create().message("Cancellation requested.");
    }

    /**
     * Compares the caller's organization with the context's using organizationId.equals, so the
     * resolved organization id must not be null. On a mismatch it throws an ApplicationException
     * whose message says the process was not found, the same wording both endpoints use.
     */
    private void validateOrganizationAccess(String organizationId, IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext) {
        if (!organizationId.equals(iflowDocumentationSyncProcessContext.getOrganizationId())) {
            throw new ApplicationException("Sync process not found: " + iflowDocumentationSyncProcessContext.getRequestId());
        }
    }
}
