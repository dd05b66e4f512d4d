/*
 * Assembles the data a CPI helper request needs: it resolves one agent by system id or tenant
 * host, fetches the named integration package through the package client, loads the requested
 * artifact at runtime, and compares the artifact's modification date with the matching tracked
 * object to decide whether a synchronization warning is needed. For record-messages requests on
 * iflows it also looks up the iflow integration object and the test run tied to the message guid.
 * The private finders share one pattern: build organization-scoped criteria, query, return null on
 * no match, and throw when more than one row matches.
 */
package com.garravan.irt.testing.cpihelper;

import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.response.CpiHelperIntegrationResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.cpihelper.dto.CpiHelperIntegrationRequest;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiHelperIntegrationService {

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final MessageRunDao messageRunDao;
    private final IntegrationPackageClient integrationPackageClient;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;

    /**
     * Runs its steps in a fixed order because each one feeds the next. The agent supplies the
     * request context for the package call and the agent id for every later search. The package
     * supplies the technical name, displayed name and external id that the artifact loader needs.
     * A missing agent, artifact or parent object raises ApplicationException, while a missing
     * tracked object only sets a warning.
     */
    public CpiHelperIntegrationResponse getDataForCpiHelperIntegration(CpiHelperIntegrationRequest request, String organizationId) {
        log.debug("#getDataForCpiHelperIntegration(CpiHelperIntegrationRequest request, String organizationId): {}, {}", request, organizationId);

        // Every lookup below receives this same false value, so the whole request runs with one
        // batch setting.
        boolean batchMode = false;

        Agent agent = findAgent(request.getSystemId(), request.getTenantHost(), organizationId, batchMode);

        IntegrationPackage integrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
            requestContextCreationService.createRequestContext(agent),
            request.getPackageTechnicalName()
        );

        // An unknown object type label fails here with IllegalArgumentException, before the
        // artifact loader is called.
        TrackedObjectType objectType = getObjectType(request.getObjectType());
        // When set, the tracked object searched below is of this resource type and the artifact
        // acts as its parent; a null or empty value leaves it null.
        TrackedObjectType resourceObjectType = StringUtils.isNotEmpty(request.getResourceObjectType()) ? getObjectType(request.getResourceObjectType()) : null;

        CpiIntegrationObjectData cpiArtifact = cpiIntegrationObjectDataRuntimeLoader.getCpiArtifact(
            agent,
            integrationPackage.getTechnicalName(),
            integrationPackage.getDisplayedName(),
            integrationPackage.getExternalId(),
            request.getArtifactTechnicalName(),
            objectType
        );

        if (cpiArtifact == null) {
            throw new ApplicationException(String.format("Can't find %s '%s'", objectType, request.getArtifactTechnicalName()));
        }

        String fullName = request.getFullName();
        // The search uses the request's full name, not the artifact name, with the resource type
        // when one was given and the artifact's type otherwise.
        TrackedObject trackedObject = findTrackedObject(fullName, resourceObjectType != null ? resourceObjectType : objectType, agent.getId(), organizationId, batchMode);

        boolean needToSynchronize = false;
        String warningMessage = null;
        if (trackedObject != null) {
            Date trackedObjectLastChangeDate;
            if (resourceObjectType != null) {
                // For a resource, its own change date is not compared; the parent artifact's last
                // change date is used instead, so the parent must exist as a tracked object or the
                // request fails.
                TrackedObject parentTrackedObject = findTrackedObject(request.getArtifactTechnicalName(), objectType, agent.getId(), organizationId, batchMode);
                if (parentTrackedObject == null) {
                    throw new ApplicationException(
                        String.format("Can't find parent object (%s) by name %s", objectType, request.getArtifactTechnicalName()));
                }
                trackedObjectLastChangeDate = parentTrackedObject.getLastChangeDate();
            } else {
                trackedObjectLastChangeDate = trackedObject.getLastChangeDate();
            }

            // Only a strictly later date counts, so equal dates leave needToSynchronize false. For
            // example, an artifact modified at 10:05 against a tracked date of 10:00 sets the
            // update warning.
            if (cpiArtifact.getModificationDate().after(trackedObjectLastChangeDate)) {
                needToSynchronize = true;
                warningMessage = String.format("%s was updated. Please synchronize tracked objects.", fullName);
            }
        } else {
            // A missing tracked object is not an error: the response still carries the agent and
            // artifact type, with a null tracked object and a not-found warning.
            needToSynchronize = true;
            warningMessage = String.format("%s is not found. Please synchronize tracked objects.", fullName);
        }

        IntegrationObject integrationObject = null;
        String testRunId = null;
        // The integration object and test run are looked up only for the record-messages operation
        // on an iflow; in every other case both stay null. Putting the constant first keeps a null
        // operation from throwing.
        if ("record-messages".equals(request.getOperation()) && TrackedObjectType.CPI_IFLOW.equals(objectType)) {
            integrationObject = findIFlowIntegrationObject(request.getArtifactTechnicalName(), agent.getId(), organizationId, batchMode);
            // A missing integration object is only logged and returned as null, whereas a missing
            // artifact or parent throws.
            if (integrationObject == null) {
                log.debug("Can't find iflow integration object by agentId {} and name {}", agent.getId(), request.getArtifactTechnicalName());
            }

            testRunId = getTestRunIdByMessageGuid(request.getMessageGuid(), organizationId, batchMode);
        }

        return CpiHelperIntegrationResponse.builder()
            .agent(agent)
            .trackedObject(trackedObject)
            .integrationObject(integrationObject)
            .artifactObjectType(objectType)
            .testRunId(testRunId)
            .needToSynchronize(needToSynchronize)
            .warningMessage(warningMessage)
            .build();
    }

    /**
     * Maps the CPI helper's labels to tracked object types, for example "XSLT" to MAPPING and
     * "Message Mapping" to CPI_MESSAGE_MAPPING. Matching is exact and case-sensitive. Any other
     * label throws IllegalArgumentException, and a null label throws NullPointerException because
     * switching on a null String does.
     */
    private TrackedObjectType getObjectType(String cpiHelperObjectType) {

        switch (cpiHelperObjectType) {
            case "IFlow" -> {
                return TrackedObjectType.CPI_IFLOW;
            }
            case "Value Mapping" -> {
                return TrackedObjectType.VALUE_MAPPING;
            }
            case "Script Collection" -> {
                return TrackedObjectType.SCRIPT_COLLECTION;
            }
            case "Message Mapping" -> {
                return TrackedObjectType.CPI_MESSAGE_MAPPING;
            }
            case "Script" -> {
                return TrackedObjectType.SCRIPT;
            }
            case "XSLT" -> {
                return TrackedObjectType.MAPPING;
            }
            case "Package" -> {
                return TrackedObjectType.PACKAGE;
            }
            default ->
                throw new IllegalArgumentException(String.format("Object type %s is not supported in Garravan", cpiHelperObjectType));
        }
    }

    /**
     * Prefers a lookup by system id. Only when the system id is empty or the literal "undefined"
     * does it fall back to a host search, which must match exactly one agent. Both paths throw
     * ApplicationException instead of returning null.
     */
    private Agent findAgent(String systemId, String tenantHost, String organizationId, boolean batchMode) {
        if (StringUtils.isNotEmpty(systemId) && !"undefined".equals(systemId)) {
            Agent agent = agentDao.getBySystemIdAndOrganizationId(systemId, organizationId, batchMode);
            if (agent == null) {
                throw new ApplicationException(String.format("Can't find agent by systemId %s", systemId));
            }
            return agent;
        }

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setHost(tenantHost);
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(agents)) {
            throw new ApplicationException(String.format("Can't find agent by host %s", tenantHost));
        }

        // Two agents on one host are ambiguous, so the count is reported instead of picking one.
        if (CollectionUtils.size(agents) > 1) {
            throw new ApplicationException(String.format("Found %d agents with host %s", CollectionUtils.size(agents), tenantHost));
        }

        return agents.get(0);
    }

    /**
     * Searches the alive actual versions of one name and one type within an agent. It returns null
     * when nothing matches, so callers can treat null as not tracked, and throws when more than
     * one object matches.
     */
    private TrackedObject findTrackedObject(String technicalName, TrackedObjectType objectType, String agentId, String organizationId,
                                            boolean batchMode) {

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(technicalName));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.useAliveActualVersion();

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(trackedObjects)) {
            return null;
        }

        if (CollectionUtils.size(trackedObjects) > 1) {
            throw new ApplicationException(String.format("Found %d %s tracked objects by agentId %s and name %s", CollectionUtils.size(trackedObjects), objectType, agentId, technicalName));
        }

        return trackedObjects.get(0);
    }

    /**
     * Finds the non-deleted iflow integration object by technical name within the agent, asking
     * the search to also fill its object data and recording configuration. It returns null when
     * nothing matches and throws on more than one match.
     */
    private IntegrationObject findIFlowIntegrationObject(String iflowName, String agentId, String organizationId, boolean batchMode) {

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        integrationObjectSearchCriteria.setTechnicalName(iflowName);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        integrationObjectSearchCriteria.setDeleted(false);

        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(integrationObjects)) {
            return null;
        }

        if (CollectionUtils.size(integrationObjects) > 1) {
            throw new ApplicationException(String.format("Found %d iflow integration objects by agentId %s and name %s", CollectionUtils.size(integrationObjects), agentId, iflowName));
        }

        return integrationObjects.get(0);
    }

    /**
     * Returns null for an empty guid without querying. Otherwise it fetches the runs with that
     * external message id and uses the first run's test run id. Several matches are not treated as
     * an error, and no match gives null.
     */
    private String getTestRunIdByMessageGuid(String messageGuid, String organizationId, boolean batchMode) {
        if (StringUtils.isEmpty(messageGuid)) {
            return null;
        }

        String testRunId = null;

        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setExternalMessageIds(Collections.singletonList(messageGuid));

        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode);

        if (CollectionUtils.isNotEmpty(messageRuns)) {
            testRunId = messageRuns.get(0).getTestRunId();
        }

        return testRunId;
    }
}
