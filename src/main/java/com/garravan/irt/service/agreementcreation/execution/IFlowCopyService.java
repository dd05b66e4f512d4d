/*
 * Copies a tracked integration flow into a target package under a new technical name, and offers a
 * cheaper pre-check of whether a source can be copied at all. copyIFlow finds the latest
 * not-deleted tracked source for the agent and organization, then builds a request context from
 * the agent. It downloads the source bundle and re-checks, from the downloaded BPMN, that the flow
 * has exactly one ProcessDirect sender. It then rewrites the model with the new name and a
 * ProcessDirect address derived from it, makes sure the target package exists, and uploads the
 * rewritten bundle. validateSourceIsCopyable applies the same sender rule to the stored sender
 * data without downloading, so it can pass while copyIFlow later fails on a source that changed
 * since its last sync.
 */
package com.garravan.irt.service.agreementcreation.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IFlowCopyService {

    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationPackageClient integrationPackageClient;
    private final RequestContextCreationService requestContextCreationService;

    public String copyIFlow(
            String agentId,
            String organizationId,
            String sourceTechnicalName,
            String newTechnicalName,
            String targetPackageName,
            String targetPackageTechnicalName
    ) {
        log.debug(
                "#copyIFlow: sourceTechnicalName={}, newTechnicalName={}, targetPackageName={}",
                sourceTechnicalName, newTechnicalName, targetPackageName
        );

        // The source is resolved first, so a missing source fails before the agent is loaded or
        // any remote call is made.
        TrackedObject sourceTrackedObject = findSourceIFlowOrThrow(agentId, organizationId, sourceTechnicalName);

        Agent agent = agentDao.getById(agentId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        IFlowModel iFlowModel = downloadSourceIFlowModel(requestContext, sourceTrackedObject);

        // Validation happens after the download but before any package is created or anything is
        // uploaded, so an unsupported source leaves the target side untouched.
        validateSourceIsSupportedForCopy(sourceTechnicalName, iFlowModel);

        // Dots become path separators behind a leading slash, so a new technical name "a.b.c"
        // yields "/a/b/c", which is also the method's return value.
        String newProcessDirectUrl = ("/%s").formatted(newTechnicalName.replace(".", "/"));
        // The source model's own technical name is what gets replaced, the new technical name
        // fills two positions, and the derived address is the last argument; the other positional
        // flags and nulls are interpreted by IFlowModelParser.
        IFlowModelParser.IFlowModelReplacementParameters replacementParameters = new IFlowModelParser.IFlowModelReplacementParameters(
                false,
                iFlowModel.getTechnicalName(),
                newTechnicalName,
                newTechnicalName,
                TestCaseRunningMode.RUN_WITH_NORMAL_DATA,
                false,
                false,
                null,
                null,
                null,
                newProcessDirectUrl
        );
        // The result is not assigned, so the upload below relies on this call updating iFlowModel
        // itself.
        IFlowModelParser.replacePartsOfIFlowIfNeeds(iFlowModel, replacementParameters);

        IntegrationPackage targetPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
                requestContext, targetPackageTechnicalName, false
        );
        // A null result is taken to mean the package does not exist yet, so it is created here
        // rather than failing.
        if (targetPackage == null) {
            targetPackage = createIntegrationPackage(requestContext, targetPackageTechnicalName, targetPackageName);
            log.info("#copyIFlow: created target package '{}'", targetPackageName);
        }

        // Both id and name are the new technical name, and the package fields come from
        // targetPackage whether it was found or just created.
        CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                .id(newTechnicalName)
                .name(newTechnicalName)
                .packageExternalId(targetPackage.getExternalId())
                .packageTechnicalName(targetPackage.getTechnicalName())
                .bundledModel(iFlowModel.getBundledModel())
                .build();
        cpiIntegrationFlowClient.createIFlow(requestContext, createIFlowRequest);

        log.info("#copyIFlow: copied '{}' as '{}' in package '{}'", sourceTechnicalName, newTechnicalName, targetPackageTechnicalName);

        // The caller gets the ProcessDirect address of the copy, not its id.
        return newProcessDirectUrl;
    }

    /**
     * Validates only source-level prerequisites for copy mode.
     * Uses the source's last-synced sender data and does not download the source IFlow payload.
     */
    public void validateSourceIsCopyable(String agentId, String organizationId, String sourceTechnicalName) {
        // A missing source throws from outside the try block, so that message is not given the
        // stale-data note.
        TrackedObject sourceTrackedObject = findSourceIFlowOrThrow(agentId, organizationId, sourceTechnicalName);
        try {
            validateSendersAreSupportedForCopy(
                    sourceTechnicalName,
                    sourceTrackedObject.getDeserializedAdditionalData().getSenderMetadataList()
            );
        } catch (ApplicationException applicationException) {
            // Only sender-rule failures are wrapped: the original message is kept, a note about
            // possibly outdated synced data is appended, and the original exception is kept as the
            // cause.
            throw new ApplicationException(
                    ("%s This pre-check used the source's last-synced sender data, which may be out of date. " +
                            "Re-synchronize the source IFlow and try again if you believe it has exactly one ProcessDirect sender.")
                            .formatted(applicationException.getMessage()),
                    applicationException
            );
        }
    }

    /**
     * Turns the null-returning lookup of the latest not-deleted CPI_IFLOW object for this agent
     * and organization into an ApplicationException, so callers never see null.
     */
    private TrackedObject findSourceIFlowOrThrow(String agentId, String organizationId, String sourceTechnicalName) {
        TrackedObject sourceTrackedObject = trackedObjectSearchService.
                getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                        sourceTechnicalName,
                        TrackedObjectType.CPI_IFLOW,
                        agentId,
                        organizationId
                );
        if (sourceTrackedObject == null) {
            throw new ApplicationException("Can't find source IFlow by name %s".formatted(sourceTechnicalName));
        }
        return sourceTrackedObject;
    }

    private IFlowModel downloadSourceIFlowModel(RequestContext requestContext, TrackedObject sourceTrackedObject) {
        // The package id comes from the stored additional data of the tracked object, not from a
        // live lookup.
        String sourcePackageExternalId = sourceTrackedObject.getDeserializedAdditionalData().getPackageExternalId();
        byte[] bundledModel = cpiIntegrationFlowClient.downloadIFlow(
                requestContext,
                sourcePackageExternalId,
                sourceTrackedObject.getExternalId()
        );
        // The model is named after the tracked object, whose name matched sourceTechnicalName in
        // the lookup.
        return IFlowModel.create(sourceTrackedObject.getName(), bundledModel);
    }

    /**
     * Parses the BPMN of the freshly downloaded bundle, so the check reflects the source as it is
     * now rather than as last synced.
     */
    private static void validateSourceIsSupportedForCopy(String sourceTechnicalName, IFlowModel iFlowModel) {
        byte[] bpmnModel = iFlowModel.getIFlowModelFiles().getBpmnModel();
        List<SenderMetadata> senders = IFlowModelParser
                .parseIFlow(bpmnModel, sourceTechnicalName)
                .getSenderMetadataList();
        validateSendersAreSupportedForCopy(sourceTechnicalName, senders);
    }

    /**
     * An empty list or two senders fails on the count (size 0 or 2), so getFirst is reached only
     * with exactly one sender; that sender must then be exactly "ProcessDirect" (case-sensitive),
     * and a null component type also fails and is reported as 'null'.
     */
    private static void validateSendersAreSupportedForCopy(String sourceTechnicalName, List<SenderMetadata> senders) {
        int senderCount = senders.size();
        if (senderCount != 1) {
            throw new ApplicationException(
                    ("Cannot copy IFlow '%s': it has %d sender endpoint(s). Only IFlows with exactly one ProcessDirect sender " +
                            "can be copied automatically. Copy the IFlow manually in CPI and use 'Reuse' mode instead.")
                            .formatted(sourceTechnicalName, senderCount)
            );
        }
        SenderMetadata sender = senders.getFirst();
        String componentType = sender.getComponentType();
        if (!"ProcessDirect".equals(componentType)) {
            throw new ApplicationException(
                    ("Cannot copy IFlow '%s': its sender adapter is '%s'. Only IFlows with a ProcessDirect sender can be copied " +
                            "automatically. Copy the IFlow manually in CPI and use 'Reuse' mode instead.")
                            .formatted(sourceTechnicalName, componentType)
            );
        }
    }

    /**
     * Creates the package with a fixed description, vendor and version "1.0", ignores the create
     * call's result, and reads the package back by technical name so the caller gets its external
     * id.
     */
    private IntegrationPackage createIntegrationPackage(
            RequestContext requestContext,
            String packageTechnicalName,
            String packageName
    ) {
        CreateOrUpdatePackageRequest createPackageRequest = new CreateOrUpdatePackageRequest();
        createPackageRequest.setTechnicalName(packageTechnicalName);
        createPackageRequest.setDisplayName(packageName);
        createPackageRequest.setShortDescription("Package for agreement IFlows");
        createPackageRequest.setVendor("ExampleVendor");
        createPackageRequest.setVersion("1.0");
        integrationPackageClient.createIntegrationPackage(requestContext, createPackageRequest);
        return integrationPackageClient.getIntegrationPackageByTechnicalName(requestContext, packageTechnicalName, true);
    }
}
