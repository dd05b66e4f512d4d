package com.garravan.irt.changetracking.scenariodocumentation;

import com.garravan.irt.changetracking.scenariodocumentation.dto.GenerateScenarioDocumentationReportRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.dto.TrackedObjectInitializationParameters;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.LicenseService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Service;

/**
 * Generates the scenario documentation (an Excel workbook) of an iFlow version for the
 * organizations whose licence includes documentation (or DevOps).
 */
@Service
@RequiredArgsConstructor
public class ScenarioDocumentationService {

    private final LicenseService licenseService;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgentSearchService agentSearchService;
    private final CpiScenarioDocumentationService cpiScenarioDocumentationService;

    /**
     * The title and content of the documentation; refused when the licence does not allow it or
     * the object is not an iFlow.
     */
    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentationIfDocumentationLicenseIsValid(
        GenerateScenarioDocumentationReportRequest request,
        String organizationId
    ) throws IOException {
        boolean batchMode = false;
        licenseService.validateDevOpsOrDocumentationLicenseEndDate(organizationId, true, batchMode);
        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdWithLinkedObjects(
            request.getTrackedObjectId(),
            organizationId,
            TrackedObjectInitializationParameters.builder().initOnlyFirstLevelOfChilds(true).build(),
            batchMode
        );
        if (trackedObject == null || trackedObject.getObjectType() != TrackedObjectType.CPI_IFLOW) {
            throw new ApplicationException(String.format("Scenario documentation can be generated only for iFlows, object %s", request.getTrackedObjectId()));
        }
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(trackedObject.getAgentId(), organizationId, batchMode);
        return cpiScenarioDocumentationService.buildScenarioDocumentation(trackedObject, agent, request.getSvgImage(), batchMode);
    }
}
