/*
 * Serves the agreement endpoints: it starts processes that activate, deactivate, update, delete or
 * create agreements, and serves process results and B2B object data. Each endpoint that starts a
 * process is limited to three administrative and configurator roles and stamps the request with
 * the current user's identity through the base class. It then returns only the new process id with
 * a confirmation message. The four action endpoints share one request type and one
 * doRunAgreementAction call, so only the request body reaches the process API, not the path.
 * Result endpoints look a process up by id and report it as not found unless its organization
 * matches the caller's.
 */
package com.garravan.irt.rest.agreement;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.abstract_controllers.AbstractAgreementController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.agreement.api.AgreementActionManagementProcessApi;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.process.AgreementActionProcessManager;
import com.garravan.irt.service.agreementcreation.api.AgreementCreationProcessApi;
import com.garravan.irt.service.agreementcreation.api.dto.AgreementCreationProcessRequest;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessContext;
import com.garravan.irt.service.agreementcreation.process.AgreementCreationProcessManager;
import com.garravan.irt.service.b2b.b2bobjects.B2BObjectsService;
import com.garravan.irt.service.b2b.b2bobjects.dto.B2BObjectsData;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/agreements")
public class AgreementController extends AbstractAgreementController {

    private final AgreementCreationProcessManager agreementCreationProcessManager;
    private final AgreementCreationProcessApi agreementCreationProcessApi;
    private final B2BObjectsService b2bObjectsService;

    /**
     * Base-class dependencies go to super. The creation-process and B2B dependencies are kept in
     * this class, because the abstract constructor takes only the three agreement-action fields.
     */
    public AgreementController(
        UserSearchService userSearchService,
        AgreementActionManagementProcessApi agreementActionManagementProcessApi,
        AgreementActionProcessManager agreementActionProcessManager,
        AgreementCreationProcessManager agreementCreationProcessManager,
        AgreementCreationProcessApi agreementCreationProcessApi,
        B2BObjectsService b2bObjectsService
    ) {
        super(userSearchService, agreementActionManagementProcessApi, agreementActionProcessManager);
        this.agreementCreationProcessManager = agreementCreationProcessManager;
        this.agreementCreationProcessApi = agreementCreationProcessApi;
        this.b2bObjectsService = b2bObjectsService;
    }

    @GetMapping(path = "/result/{processId}")
    public ResponseDto getAgreementProcess(@PathVariable String processId) {
        log.debug("GET /api/agreements/result/{}", processId);
        // The organization check is left to the base class, so a process id from another
        // organization yields ObjectNotFoundException instead of its context.
        AgreementActionProcessContext agreementActionProcessContext = doGetAgreementProcessForOrganization(processId, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(agreementActionProcessContext);
    }

    /**
     * Spring Security lets only callers holding one of these three roles reach this method. The
     * same role set guards every endpoint here that starts a process.
     */
    @PostMapping("/activate")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto activateAgreement(@RequestBody AgreementActionProcessRequest agreementActionProcessRequest) {
        log.debug("POST /api/agreements/activate Request body: {}", agreementActionProcessRequest);
        // The returned id is the value GET /api/agreements/result/{processId} accepts when
        // fetching that process's context.
        String agreementActionProcessId = doRunAgreementAction(agreementActionProcessRequest);
        return ResponseDto.create()
            .data(agreementActionProcessId)
            .message("The activation process for Agreements was successfully started.");
    }

    @PostMapping("/deactivate")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto deactivateAgreement(@RequestBody AgreementActionProcessRequest agreementActionProcessRequest) {
        log.debug("POST /api/agreements/deactivate Request body: {}", agreementActionProcessRequest);
        // This makes exactly the same call as activation; nothing from this endpoint's path is
        // passed on, so the request body alone tells the process API what to do.
        String agreementActionProcessId = doRunAgreementAction(agreementActionProcessRequest);
        return ResponseDto.create()
            .data(agreementActionProcessId)
            .message("The deactivation process for Agreements was successfully started.");
    }

    @PostMapping("/update")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto updateAgreement(@RequestBody AgreementActionProcessRequest agreementActionProcessRequest) {
        log.debug("POST /api/agreements/update Request body: {}", agreementActionProcessRequest);
        // This uses the same process API call as the other action endpoints; only the log line and
        // the response message are specific to update.
        String agreementActionProcessId = doRunAgreementAction(agreementActionProcessRequest);
        return ResponseDto.create()
            .data(agreementActionProcessId)
            .message("The update process for Agreements was successfully started.");
    }

    @DeleteMapping("/delete")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto deleteAgreement(@RequestBody AgreementActionProcessRequest agreementActionProcessRequest) {
        log.debug("DELETE /api/agreements/delete Request body: {}", agreementActionProcessRequest);
        String agreementActionProcessId = doRunAgreementAction(agreementActionProcessRequest);
        return ResponseDto.create()
            .data(agreementActionProcessId)
            .message("The delete process for Agreements was successfully started.");
    }

    @GetMapping(path = "/b2b-objects-data/{agentId}")
    public ResponseDto getB2BObjectsData(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/agreements/b2b-objects-data/{}", agentId);
        // The data is scoped by both the agent id from the path and the caller's organization id.
        // This read carries no @Secured roles.
        B2BObjectsData b2BObjectsData = b2bObjectsService.getB2BObjectsData(agentId, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(b2BObjectsData);
    }

    @PostMapping("/create")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createAgreement(@RequestBody AgreementCreationProcessRequest agreementCreateRequest) {
        log.debug("POST /api/agreements/create. Request body: {}", agreementCreateRequest);
        // Creation goes through a separate process API, so the base helper is called directly
        // instead of doRunAgreementAction. Skipping it would leave the request without the
        // caller's identity and organization.
        attachCurrentUserInfo(agreementCreateRequest);
        String processId = agreementCreationProcessApi.runAgreementCreationProcess(agreementCreateRequest);
        return ResponseDto.create().data(processId).message("The agreement creation process was successfully started.");
    }

    /**
     * Creation contexts come from their own process manager, so this endpoint performs the
     * organization check itself rather than using the base-class lookup.
     */
    @GetMapping(path = "/create/result/{processId}")
    public ResponseDto getAgreementCreationProcess(@PathVariable("processId") String processId) {
        log.debug("GET /api/agreements/create/result/{}", processId);
        AgreementCreationProcessContext agreementCreationProcessContext = agreementCreationProcessManager.getAgreementCreationProcessContext(processId);
        // The comparison runs after the lookup. A mismatch raises the same not-found exception
        // type as the other result endpoints, hiding another organization's creation process.
        if (!Objects.equals(userSearchService.retrieveOrganizationId(), agreementCreationProcessContext.getOrganizationId())) {
            throw new ObjectNotFoundException(String.format("Agreement creation process with id '%s' was not found", processId));
        }
        return ResponseDto.create().data(agreementCreationProcessContext);
    }
}
