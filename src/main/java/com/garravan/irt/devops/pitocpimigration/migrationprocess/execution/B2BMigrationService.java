/*
 * Performs the B2B part of an operation mapping migration against the target tenant's partner
 * agreements and B2B scenarios, and loads stored B2B migration items together with their linked
 * objects. createOrUpdateAgreement looks for an agreement by name and then updates it or creates a
 * new one, returning an AgreementKey; createB2BScenario then writes the scenario for the agreement
 * version id it is given. Both methods read the target agent and the check request's B2B data from
 * the shared process context, so those must be set first. Each ends by logging a progress message
 * on that context.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.entity.AgreementMetadata;
import com.garravan.integration.tpm.entity.agreement.AgreementCreationRequest;
import com.garravan.integration.tpm.entity.agreement.AgreementRequestMapper;
import com.garravan.integration.tpm.entity.agreement.AgreementUpdateRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.AgreementKey;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.B2BScenarioUpdateContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.B2BScenarioUpdateRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.service.b2b.b2bobjects.AgreementCreationDataResolverFacade;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementCreationContext;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class B2BMigrationService {

    private final TrackedObjectDao trackedObjectDao;
    private final B2BMigrationItemDao b2BMigrationItemDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final AgentSearchService agentSearchService;
    private final AgreementClient agreementClient;
    private final B2BScenarioClient b2bScenarioClient;
    private final AgreementCreationDataResolverFacade agreementCreationDataResolverFacade;

    /**
     * Matches items by the mapping's group id rather than by the given id, so the id only serves
     * to find the group. Throws ApplicationException when no tracked object with that id exists in
     * the organization. The item query itself takes only the group id and the agent id.
     */
    public List<B2BMigrationItem> getB2BMigrationItemsByOperationMappingIdAndCpiAgentId(
        String operationMappingId,
        String cpiAgentId,
        String organizationId
    ) {
        TrackedObject operationMappingTrackedObject = trackedObjectDao.getByIdAndOrganizationId(operationMappingId, organizationId);
        if (operationMappingTrackedObject == null) {
            throw new ApplicationException(String.format("Can't find operation mapping by id '%s'", operationMappingId));
        }
        return b2BMigrationItemDao.selectByOperationMappingGroupIdAndCpiAgentId(
            operationMappingTrackedObject.getGroupId(),
            cpiAgentId
        );
    }

    /**
     * Throws ApplicationException when the item is not found in the organization. Otherwise it
     * attaches two related objects before returning: the latest object in the operation mapping's
     * group and the CPI agent.
     */
    public B2BMigrationItem getB2BMigrationItemByIdAndOrganizationId(String id, String organizationId) {
        B2BMigrationItem b2BMigrationItem = b2BMigrationItemDao.selectByIdAndOrganizationId(id, organizationId);
        if (b2BMigrationItem == null) {
            throw new ApplicationException(String.format("Can't find B2B migration item by id '%s'", id));
        }
        // Attaches whatever is currently the latest version in the group, not a version fixed when
        // the item was stored.
        b2BMigrationItem.setOperationMapping(
            trackedObjectSearchService.getLastVersionOfObjectByGroupId(
                b2BMigrationItem.getOperationMappingGroupId(),
                organizationId
            )
        );
        // The agent is loaded with its password stubbed, so the returned item carries no real
        // agent password.
        b2BMigrationItem.setCpiAgent(
            agentSearchService.getByIdWithStubbedPassword(
                b2BMigrationItem.getCpiAgentId(),
                organizationId
            )
        );
        return b2BMigrationItem;
    }

    /**
     * Builds a single creation request from the check request's data and then picks one of two
     * paths. If an agreement with the requested name exists, the creation request becomes an
     * update that keeps the existing agreement's identity fields; otherwise it is sent as a
     * create. The returned key holds the version group id, object id and displayed name.
     */
    public AgreementKey createOrUpdateAgreement(OperationMappingMigrationProcessContext operationMappingMigrationProcessContext) {
        log.debug("#createOrUpdateAgreement");
        // getExistingAgreement builds its own RequestContext from the same agent, so the target
        // agent must be on the context before this method runs.
        RequestContext requestContext = requestContextCreationService.createRequestContext(operationMappingMigrationProcessContext.getTargetAgent());
        AgreementMetadata existingAgreement = getExistingAgreement(operationMappingMigrationProcessContext);
        OperationMappingMigrationRequest operationMappingMigrationRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationRequest();
        String organizationId = operationMappingMigrationRequest.getOrganizationId();
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationCheckRequest();
        B2BMigrationRequestData b2BMigrationRequestData = operationMappingMigrationCheckRequest.getB2bMigrationRequestData();
        CreateAgreementRequest createAgreementRequest = b2BMigrationRequestData.getCreateAgreementRequest();
        // Resolves the requested agreement data against the tenant under the requested agreement
        // name, whichever path follows.
        AgreementCreationContext agreementCreationContext = agreementCreationDataResolverFacade.resolveAgreementCreationContext(
            createAgreementRequest,
            operationMappingMigrationRequest.getAgreementName(),
            requestContext,
            organizationId
        );
        AgreementCreationRequest agreementCreationRequest = AgreementCreationRequestFactory.buildAgreementCreationRequest(agreementCreationContext);

        // For example, an existing agreement whose latest version tag is "Draft" is updated, while
        // one tagged "1.0" fails with ApplicationException before anything is sent. A null
        // versionInfo skips the check, so the update proceeds.
        if (existingAgreement != null) {
            if (existingAgreement.getVersionInfo() != null
                && !"Draft".equals(existingAgreement.getVersionInfo().getVersionTag())) {
                throw new ApplicationException(String.format(
                    "Agreement '%s' can't be updated by the migration because its latest version ('%s') is not a Draft." +
                        " Only a Draft version can be updated." +
                        " To proceed, use 'Copy as Draft' on the agreement in the SAP Integration Suite to create a Draft version," +
                        " then run the migration again.",
                    operationMappingMigrationRequest.getAgreementName(),
                    existingAgreement.getVersionInfo().getVersionTag()
                ));
            }
            // Copies the newly resolved content, then overwrites the identity and version fields
            // with those of the existing agreement so the update targets the same object and
            // version.
            AgreementUpdateRequest agreementUpdateRequest = AgreementRequestMapper.INSTANCE.toUpdateRequest(agreementCreationRequest);
            agreementUpdateRequest.setB2bScenarioDetailsId(existingAgreement.getB2bScenarioDetailsId());
            agreementUpdateRequest.setAdministrativeData(existingAgreement.getAdministrativeData());
            agreementUpdateRequest.setUniqueId(existingAgreement.getUniqueId());
            agreementUpdateRequest.setId(existingAgreement.getObjectId());
            agreementUpdateRequest.setDisplayName(existingAgreement.getDisplayedName());
            agreementUpdateRequest.setVersionInfo(existingAgreement.getVersionInfo());
            // The key returned below is built from the metadata found before the update, not from
            // any response of this call.
            agreementClient.updateAgreement(requestContext, existingAgreement.getObjectId(), agreementUpdateRequest);
            operationMappingMigrationProcessContext.logProgress(
                String.format(
                    "Agreement '%s' is updated",
                    operationMappingMigrationRequest.getAgreementName()
                )
            );
            return new AgreementKey(existingAgreement.getVersionGroupId(), existingAgreement.getObjectId(), existingAgreement.getDisplayedName());
        } else {
            // Here the key comes from the metadata the create call returns.
            AgreementMetadata agreementMetadata = agreementClient.createAgreement(requestContext, agreementCreationRequest);
            operationMappingMigrationProcessContext.logProgress(
                String.format(
                    "Agreement '%s' is created",
                    operationMappingMigrationRequest.getAgreementName()
                )
            );

            return new AgreementKey(agreementMetadata.getVersionGroupId(), agreementMetadata.getObjectId(), agreementMetadata.getDisplayedName());

        }
    }

    /**
     * Fetches the current scenarios of the agreement version as JSON. It builds an update from
     * them, the check request's agreement data, and the request's scenario name and ProcessDirect
     * URL, then sends it as an update of the scenario details. agreementVersionId is used for the
     * fetch and is also passed into the update context.
     */
    public void createB2BScenario(
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext,
        String agreementVersionId
    ) {
        log.debug("#createB2BScenario: agreementVersionId = {}", agreementVersionId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(operationMappingMigrationProcessContext.getTargetAgent());
        JSONObject b2bScenariosJsonObject = b2bScenarioClient.getB2BScenariosForAgreementAsJsonObject(requestContext, agreementVersionId);

        B2BMigrationRequestData b2BMigrationRequestData = operationMappingMigrationProcessContext.getOperationMappingMigrationCheckRequest().getB2bMigrationRequestData();
        CreateAgreementRequest createAgreementRequest = b2BMigrationRequestData.getCreateAgreementRequest();
        B2BScenarioUpdateContext b2bScenarioUpdateContext = B2BScenarioUpdateContext.builder()
            .b2bScenariosJsonObject(b2bScenariosJsonObject)
            .createAgreementRequest(createAgreementRequest)
            .agreementVersionId(agreementVersionId)
            .b2bScenarioName(operationMappingMigrationProcessContext.getOperationMappingMigrationRequest().getB2bScenarioName())
            .iflowProcessDirectUrl(operationMappingMigrationProcessContext.getOperationMappingMigrationRequest().getIflowProcessDirectUrl())
            .build();
        // The factory decides which scenario details id and payload to send, based on the fetched
        // scenarios.
        B2BScenarioUpdateRequest b2bScenarioUpdateRequest = B2BScenarioUpdateRequestFactory.createB2BScenario(b2bScenarioUpdateContext);

        // The ids come from the built request, not from the method's arguments.
        b2bScenarioClient.updateB2BScenario(
            requestContext,
            b2bScenarioUpdateRequest.getAgreementVersionId(),
            b2bScenarioUpdateRequest.getB2BScenarioDetailsId(),
            b2bScenarioUpdateRequest.getB2bScenarioPayload()
        );

        operationMappingMigrationProcessContext.logProgress(
            String.format(
                "B2B Scenario '%s' is created",
                operationMappingMigrationProcessContext.getOperationMappingMigrationRequest().getB2bScenarioName()
            )
        );
    }

    /**
     * Scans the latest versions of the agreements the client returns and stops at the first whose
     * displayed name equals the requested name exactly, case included. Returns null when none
     * matches. A null agreement name in the request throws NullPointerException at the equals
     * call.
     */
    private AgreementMetadata getExistingAgreement(OperationMappingMigrationProcessContext operationMappingMigrationProcessContext) {
        OperationMappingMigrationRequest operationMappingMigrationRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationRequest();
        RequestContext requestContext = requestContextCreationService.createRequestContext(operationMappingMigrationProcessContext.getTargetAgent());
        for (AgreementMetadata agreement : agreementClient.getLatestVersions(requestContext)) {
            if (operationMappingMigrationRequest.getAgreementName().equals(agreement.getDisplayedName())) {
                return agreement;
            }
        }
        return null;
    }
}
