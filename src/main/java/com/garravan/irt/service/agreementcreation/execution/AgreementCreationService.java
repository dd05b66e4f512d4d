/*
 * Creates a trading-partner agreement from a prepared process context, then wires integration
 * flows into its B2B scenario and can activate it. The public methods take the Camel message body,
 * the AgreementCreationProcessContext. That context carries the request, collects progress
 * messages, records copied IFlows and receives the new agreement id.
 * validateAgreementCreationUniqueness is a standalone check on the agreement name. createAgreement
 * checks every COPY slot before anything is created. It then creates the agreement, resolves the
 * main, pre and post IFlows by copying, reusing or skipping each one, updates the B2B scenario
 * with their URLs and links, and finally tries to activate the agreement.
 */
package com.garravan.irt.service.agreementcreation.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.agreement.AgreementCreationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.common.model.devops.pitocpimigration.IFlowSelectionMode;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.B2BScenarioUpdateContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.B2BScenarioUpdateRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.AgreementCreationRequestFactory;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.execution.B2BScenarioUpdateRequestFactory;
import com.garravan.irt.service.agreement.execution.AgreementTaskService;
import com.garravan.irt.service.agreementcreation.api.dto.AgreementCreationProcessRequest;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessContext;
import com.garravan.irt.service.b2b.b2bobjects.AgreementCreationDataResolver;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementCreationContext;
import com.garravan.irt.util.TpmUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose final fields Lombok injects through a generated constructor.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class AgreementCreationService {

    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgreementCreationDataResolver agreementCreationDataResolver;
    private final AgreementTaskService agreementTaskService;
    private final RequestContextCreationService requestContextCreationService;
    private final AgreementClient agreementClient;

    private final B2BScenarioClient b2bScenarioClient;

    /**
     * Used twice per copied IFlow: once to check that the source can be copied, and once to
     * perform the copy after the agreement exists.
     */
    private final IFlowCopyService iFlowCopyService;

    /**
     * Throws IllegalArgumentException on the first agreement whose displayed name equals the
     * requested name. The comparison is exact and case-sensitive, and it runs against the latest
     * version of each agreement fetched with the context's own request context.
     */
    public void validateAgreementCreationUniqueness(@Body AgreementCreationProcessContext agreementCreationProcessContext) {
        log.debug("#validateAgreementCreationUniqueness: agreementCreationProcessContext = {}", agreementCreationProcessContext);
        AgreementCreationProcessRequest request = agreementCreationProcessContext.getRequest();
        List<TpmObjectMetadata> agreements = new ArrayList<>(
            agreementClient.getLatestVersions(agreementCreationProcessContext.getRequestContext())
        );
        for (TpmObjectMetadata agreement : agreements) {
            if (request.getAgreementName().equals(agreement.getDisplayedName())) {
                throw new IllegalArgumentException(String.format("Agreement with Name '%s' already exists", request.getAgreementName()));
            }
        }

    }

    /**
     * Returns the id of the created agreement. A problem in any step before activation propagates
     * out, but an activation failure is only logged.
     */
    public String createAgreement(@Body AgreementCreationProcessContext agreementCreationProcessContext) {
        log.debug("#createAgreement: agreementCreationProcessContext = {}", agreementCreationProcessContext);
        AgreementCreationProcessRequest request = agreementCreationProcessContext.getRequest();
        CreateAgreementRequest createAgreementRequest = request.getCreateAgreementRequest();
        // This request context comes from the agent looked up by the request's agent id, and every
        // TPM call below uses it.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agentDao.getById(request.getAgentId()));

        AgreementCreationContext agreementCreationContext = agreementCreationDataResolver.resolveAgreementCreationContext(
            createAgreementRequest,
            request.getAgreementName(),
            requestContext,
            agreementCreationProcessContext.getOrganizationId()
        );

        String agreementTemplateDisplayedName = agreementCreationContext.getAgreementTemplate().getDisplayedName();
        String sanitizedTargetPackageName = TpmUtils.makeAlphanumericWithUnderscore(agreementTemplateDisplayedName);
        // The technical package name is the sanitized name with every underscore removed, so a
        // sanitized name of "Orders_EU" gives "OrdersEU".
        String sanitizedTargetPackageTechnicalName = sanitizedTargetPackageName.replace("_", "");
        // The copy names share the sanitized agreement name as a base. For example, "Partner_X"
        // yields "Partner_X.mainflow", "Partner_X.preflow" and "Partner_X.postflow".
        CopyIFlowNames copyIFlowNames = CopyIFlowNames.from(TpmUtils.makeAlphanumericWithUnderscore(request.getAgreementName()));

        // Runs before the agreement is created, so a name clash or an uncopyable source aborts the
        // request before any agreement exists.
        validateCopySlots(request, createAgreementRequest, copyIFlowNames);

        AgreementCreationRequest agreementCreationRequest = AgreementCreationRequestFactory.buildAgreementCreationRequest(agreementCreationContext);
        String agreementId = agreementClient.createAgreementAndGetId(requestContext, agreementCreationRequest);

        agreementCreationProcessContext.logProgress(String.format("Agreement '%s' is created", request.getAgreementName()));
        agreementCreationProcessContext.syncResult();

        // Set only after creation succeeds, so a failure before this point leaves the context
        // without an agreement id.
        agreementCreationProcessContext.setAgreementId(agreementId);

        // These defaults apply when the main flow is not a custom IFlow. The main flow stays empty
        // (null URL and link), and no MAG is used unless that branch sets one.
        ResolvedIFlow mainIflow = ResolvedIFlow.EMPTY;
        TrackedObject magTrackedObject = null;
        String b2bScenarioName;
        // A custom IFlow mode other than NONE takes precedence, and in that case the existing-MAG
        // flag is ignored. In this branch the selected scenario name passes through
        // changeB2BScenarioNameIfNeeds. The MAG branch names the scenario "MAG: " plus the MAG's
        // displayed name, and the last branch uses the selected scenario name unchanged.
        if (createAgreementRequest.getCustomIFlowMode() != IFlowSelectionMode.NONE) {
            b2bScenarioName = TpmUtils.changeB2BScenarioNameIfNeeds(createAgreementRequest.getSelectedB2BScenario().getName());
            mainIflow = resolveIFlow(
                agreementCreationProcessContext,
                createAgreementRequest.getCustomIFlowMode(),
                createAgreementRequest.getExistingCustomIFlowTechnicalName(),
                copyIFlowNames.main(),
                sanitizedTargetPackageName,
                sanitizedTargetPackageTechnicalName
            );
        } else if (createAgreementRequest.isUseExistingMag()) {
            magTrackedObject = getExistingMag(request);
            b2bScenarioName = "MAG: %s".formatted(magTrackedObject.getDisplayedName());
        } else {
            b2bScenarioName = createAgreementRequest.getSelectedB2BScenario().getName();
        }

        // Pre and post flows are resolved in every branch. A NONE mode contributes an empty
        // ResolvedIFlow, so the scenario receives null for that URL and link.
        ResolvedIFlow preIflow = resolveIFlow(
            agreementCreationProcessContext,
            createAgreementRequest.getPreIFlowMode(),
            createAgreementRequest.getExistingPreIFlowTechnicalName(),
            copyIFlowNames.pre(),
            sanitizedTargetPackageName,
            sanitizedTargetPackageTechnicalName
        );
        ResolvedIFlow postIflow = resolveIFlow(
            agreementCreationProcessContext,
            createAgreementRequest.getPostIFlowMode(),
            createAgreementRequest.getExistingPostIFlowTechnicalName(),
            copyIFlowNames.post(),
            sanitizedTargetPackageName,
            sanitizedTargetPackageTechnicalName
        );

        // Reads the scenarios of the newly created agreement. The factory uses this JSON, together
        // with the resolved flows, to build the update payload.
        JSONObject b2bScenariosJsonObject = b2bScenarioClient.getB2BScenariosForAgreementAsJsonObject(requestContext, agreementId);

        B2BScenarioUpdateContext b2bScenarioUpdateContext = B2BScenarioUpdateContext.builder()
            .b2bScenariosJsonObject(b2bScenariosJsonObject)
            .createAgreementRequest(createAgreementRequest)
            .agreementVersionId(agreementId)
            .b2bScenarioName(b2bScenarioName)
            .iflowProcessDirectUrl(mainIflow.processDirectUrl())
            .iflowLink(mainIflow.iflowLink())
            .preIflowProcessDirectUrl(preIflow.processDirectUrl())
            .preIflowLink(preIflow.iflowLink())
            .postIflowProcessDirectUrl(postIflow.processDirectUrl())
            .postIflowLink(postIflow.iflowLink())
            .replacingMagTrackedObject(magTrackedObject)
            .build();
        B2BScenarioUpdateRequest b2bScenarioUpdateRequest = B2BScenarioUpdateRequestFactory.createB2BScenario(b2bScenarioUpdateContext);

        // The agreement version id and the scenario details id passed here come from the factory's
        // output, not from the local agreementId.
        b2bScenarioClient.updateB2BScenario(
            requestContext,
            b2bScenarioUpdateRequest.getAgreementVersionId(),
            b2bScenarioUpdateRequest.getB2BScenarioDetailsId(),
            b2bScenarioUpdateRequest.getB2bScenarioPayload()
        );

        agreementCreationProcessContext.logProgress(String.format("B2B Scenario '%s' is created", b2bScenarioName));
        agreementCreationProcessContext.syncResult();

        // Runs last, after the scenario update. Its outcome does not change the returned id.
        autoActivateAgreement(agreementCreationProcessContext, agreementId);

        return agreementId;
    }

    /**
     * Finds the latest not-deleted CPI_IFLOW with this technical name for the request's agent and
     * organization, and throws ApplicationException if there is none. The process-direct URL is
     * the first sender metadata URL, or null when that list is empty. The link is built from the
     * package technical name stored on the tracked object.
     */
    private ResolvedIFlow getExistingIflow(AgreementCreationProcessRequest request, String iFlowTechnicalName) {
        TrackedObject iflowTrackedObject = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
            iFlowTechnicalName,
            TrackedObjectType.CPI_IFLOW,
            request.getAgentId(),
            request.getOrganizationId()
        );

        if (iflowTrackedObject == null) {
            throw new ApplicationException("Can't find IFlow by name %s".formatted(iFlowTechnicalName));
        }

        String processDirectUrl = iflowTrackedObject.getDeserializedAdditionalData().getSenderMetadataList().stream()
            .map(SenderMetadata::getUrl)
            .findFirst()
            .orElse(null);

        String packageTechnicalName = iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName();
        String iflowLink = buildIFlowLink(packageTechnicalName, iFlowTechnicalName);
        return new ResolvedIFlow(processDirectUrl, iflowLink);
    }

    /**
     * Loads the MAG by its id within the request's organization and throws ApplicationException
     * when the lookup returns null.
     */
    private TrackedObject getExistingMag(AgreementCreationProcessRequest request) {
        String existingMagId = request.getCreateAgreementRequest().getExistingMagId();
        TrackedObject magTrackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(
            existingMagId,
            request.getOrganizationId(),
            false
        );

        if (magTrackedObject == null) {
            throw new ApplicationException("Can't find MAG by id %s".formatted(existingMagId));
        }
        return magTrackedObject;
    }

    /**
     * Does nothing unless the request asks for activation. Any exception from activation is caught
     * and reported as a progress message with its consolidated error messages, so the agreement
     * stays created and createAgreement still returns its id.
     */
    private void autoActivateAgreement(AgreementCreationProcessContext agreementCreationProcessContext, String agreementId) {
        AgreementCreationProcessRequest request = agreementCreationProcessContext.getRequest();
        if (!request.getCreateAgreementRequest().isActivateAgreement()) {
            return;
        }
        try {
            this.agreementTaskService.activateAgreement(request.getAgentId(), agreementId, agreementCreationProcessContext.getOrganizationId());
            agreementCreationProcessContext.logProgress("Agreement is activated");
        } catch (Exception ex) {
            agreementCreationProcessContext.logProgress(String.format(
                "Failed to activate agreement: %s",
                ErrorMessageCollector.collectAndConsolidateErrorMessages(ex)
            ));
        }
    }

    /**
     * Maps one slot's mode to a URL and link pair. COPY copies the source into the target package
     * under newIFlowName and returns the URL the copy service gives back, plus a link into the
     * target package. REUSE looks up the existing flow by the source name. NONE returns the empty
     * pair. Because this is a switch on an enum, a null mode throws NullPointerException.
     */
    private ResolvedIFlow resolveIFlow(
        AgreementCreationProcessContext agreementCreationProcessContext,
        IFlowSelectionMode mode,
        String sourceTechnicalName,
        String newIFlowName,
        String targetPackageName,
        String targetPackageTechnicalName
    ) {
        AgreementCreationProcessRequest request = agreementCreationProcessContext.getRequest();
        return switch (mode) {
            case COPY -> {
                String processDirectUrl = iFlowCopyService.copyIFlow(
                    request.getAgentId(),
                    request.getOrganizationId(),
                    sourceTechnicalName,
                    newIFlowName,
                    targetPackageName,
                    targetPackageTechnicalName
                );
                // Records the new name and package on the shared context, once per copy, as soon
                // as the copy returns.
                agreementCreationProcessContext.recordCopiedIFlow(newIFlowName, targetPackageTechnicalName);
                agreementCreationProcessContext.logProgress("IFlow '%s' copied as '%s'".formatted(sourceTechnicalName, newIFlowName));
                agreementCreationProcessContext.syncResult();
                String iflowLink = buildIFlowLink(targetPackageTechnicalName, newIFlowName);
                yield new ResolvedIFlow(processDirectUrl, iflowLink);
            }
            case REUSE -> getExistingIflow(request, sourceTechnicalName);
            case NONE -> ResolvedIFlow.EMPTY;
        };
    }

    /**
     * Only slots in COPY mode are checked. Each slot's failure message is gathered, so a single
     * ApplicationException reports all of them joined by newlines. For example, if both the main
     * and post names already exist, the message has two lines.
     */
    private void validateCopySlots(
        AgreementCreationProcessRequest request,
        CreateAgreementRequest createAgreementRequest,
        CopyIFlowNames copyIFlowNames
    ) {
        List<String> problems = new ArrayList<>();
        if (createAgreementRequest.getCustomIFlowMode() == IFlowSelectionMode.COPY) {
            collectCopySlotProblem(request, copyIFlowNames.main(), createAgreementRequest.getExistingCustomIFlowTechnicalName(), problems);
        }
        if (createAgreementRequest.getPreIFlowMode() == IFlowSelectionMode.COPY) {
            collectCopySlotProblem(request, copyIFlowNames.pre(), createAgreementRequest.getExistingPreIFlowTechnicalName(), problems);
        }
        if (createAgreementRequest.getPostIFlowMode() == IFlowSelectionMode.COPY) {
            collectCopySlotProblem(request, copyIFlowNames.post(), createAgreementRequest.getExistingPostIFlowTechnicalName(), problems);
        }
        if (!problems.isEmpty()) {
            throw new ApplicationException(String.join("\n", problems));
        }
    }

    /**
     * Only ApplicationException is converted into a collected message; any other exception
     * propagates at once and stops validation.
     */
    private void collectCopySlotProblem(
        AgreementCreationProcessRequest request,
        String targetTechnicalName,
        String sourceTechnicalName,
        List<String> problems
    ) {
        try {
            requireCopySlotIsPreparable(request, targetTechnicalName, sourceTechnicalName);
        } catch (ApplicationException ex) {
            problems.add(ex.getMessage());
        }
    }

    /**
     * The name check runs first. If the target name is taken, that slot's source is not checked,
     * so each slot adds at most one message.
     */
    private void requireCopySlotIsPreparable(AgreementCreationProcessRequest request, String targetTechnicalName, String sourceTechnicalName) {
        requireIFlowTechnicalNameIsAvailable(request, targetTechnicalName);
        iFlowCopyService.validateSourceIsCopyable(request.getAgentId(), request.getOrganizationId(), sourceTechnicalName);
    }

    /**
     * Uses the same latest-not-deleted lookup as getExistingIflow, so any live IFlow with this
     * name under the same agent and organization blocks the copy.
     */
    private void requireIFlowTechnicalNameIsAvailable(AgreementCreationProcessRequest request, String iFlowTechnicalName) {
        TrackedObject existingIFlow = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
            iFlowTechnicalName,
            TrackedObjectType.CPI_IFLOW,
            request.getAgentId(),
            request.getOrganizationId()
        );
        if (existingIFlow != null) {
            throw new ApplicationException(
                "An IFlow named '%s' already exists. The copied IFlow name is derived from the Agreement Name — rename the agreement, or choose 'Reuse / replace existing' to point at the existing IFlow.".formatted(
                    iFlowTechnicalName
                )
            );
        }
    }

    /**
     * For example, package "OrdersEU" and flow "Partner_X.mainflow" give
     * "/shell/design/contentpackage/OrdersEU/integrationflows/Partner_X.mainflow".
     */
    private static String buildIFlowLink(String packageTechnicalName, String iflowTechnicalName) {
        return "/shell/design/contentpackage/%s/integrationflows/%s".formatted(packageTechnicalName, iflowTechnicalName);
    }

    /**
     * Technical (sanitized) names of the three IFlow copies derived from the Agreement Name.
     */
    private record CopyIFlowNames(String main, String pre, String post) {

        /**
         * Expects a name that is already sanitized and only appends a fixed suffix per slot, so
         * names differing only before sanitizing end up with identical copy names.
         */
        static CopyIFlowNames from(String sanitizedBaseName) {
            return new CopyIFlowNames(
                sanitizedBaseName + ".mainflow",
                sanitizedBaseName + ".preflow",
                sanitizedBaseName + ".postflow"
            );
        }
    }

    /**
     * Pair of values written into the B2B scenario for one slot. EMPTY has both parts null and
     * stands for a slot with no IFlow.
     */
    private record ResolvedIFlow(String processDirectUrl, String iflowLink) {
        static final ResolvedIFlow EMPTY = new ResolvedIFlow(null, null);
    }
}
