/*
 * Starts four kinds of asynchronous PI-to-CPI work: a migration check, a prepared-archive
 * migration, an operation mapping check and an operation mapping migration. Each method validates
 * its request and generates a random UUID process id. It then builds a context, registers it with
 * MigrationProcessManager and sends it to its own Camel SEDA endpoint with headers from
 * prepareHeaders. It returns the id before the route finishes, so callers track progress by that
 * id. Registration always happens before sending, so route code can find the context by processId.
 * The migration methods resolve their target agent within the organization and throw
 * ApplicationException before anything is registered or queued.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.MigrationConfigurationService;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationProcessApi;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class MigrationProcessStarter implements MigrationProcessApi {

    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;
    private final IntegrationPackageClient integrationPackageClient;
    private final RequestContextCreationService requestContextCreationService;
    private final MigrationProcessManager migrationProcessManager;
    private final ProducerTemplate producerTemplate;
    private final MigrationConfigurationService migrationConfigurationService;

    @Override
    public String check(MigrationCheckRequest request) {
        log.debug("#check: request = {}", request);
        // validate() runs before an id is generated, so a rejected request leaves no context
        // behind.
        request.validate();
        String processId = UUID.randomUUID().toString();
        MigrationCheckProcessContext migrationCheckProcessContext = new MigrationCheckProcessContext(
                processId,
                request.getOrganizationId(),
                request
        );
        migrationProcessManager.registerMigrationCheckProcessContext(migrationCheckProcessContext);
        Map<String, Object> headers = prepareHeaders(migrationCheckProcessContext);
        // SEDA is an in-memory asynchronous queue: this call returns once the exchange is queued,
        // and purgeWhenStopping=true discards queued exchanges when the endpoint stops, so
        // unprocessed checks are lost on shutdown.
        producerTemplate.sendBodyAndHeaders(
                "seda:migrationCheck?purgeWhenStopping=true",
                migrationCheckProcessContext,
                headers
        );
        return processId;
    }

    @Override
    public String migratePreparedArchive(MigrationRequest request) {
        log.debug("#migratePreparedArchive: request = {}", request);
        request.validate();
        String processId = UUID.randomUUID().toString();
        MigrationProcessContext migrationProcessContext = new MigrationProcessContext(
                processId,
                request.getOrganizationId(),
                request
        );
        // The request's useBatchSqlSession flag picks the SQL session for the lookup; the same
        // flag becomes the batchMode header.
        Agent targetAgent = agentDao.getByIdAndOrganizationId(request.getCpiAgentId(), request.getOrganizationId(), request.isUseBatchSqlSession());

        // Failing here, before registration, keeps an unusable context out of the manager.
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Can't find agent by id %s", request.getCpiAgentId()));
        }
        migrationProcessContext.setTargetAgent(targetAgent);

        // The package lookup needs the resolved agent to build its request context, so the agent
        // check must come first.
        IntegrationPackage integrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
                requestContextCreationService.createRequestContext(targetAgent),
                request.getPackageName()
        );
        migrationProcessContext.setIntegrationPackage(integrationPackage);

        // Registered only once the agent and the package are set on the context, because route
        // consumers look it up by processId.
        migrationProcessManager.registerMigrationProcessContext(migrationProcessContext);
        Map<String, Object> headers = prepareHeaders(migrationProcessContext);
        // deployIFlow is a header only this route gets; the other headers are common to all four.
        headers.put("deployIFlow", request.isDeployIFlow());
        producerTemplate.sendBodyAndHeaders(
                "seda:migrateFromPiToCpi?purgeWhenStopping=true",
                migrationProcessContext,
                headers
        );
        return processId;
    }

    @Override
    public String check(OperationMappingMigrationCheckRequest request) {
        log.debug("#check: request = {}", request);
        request.validate();
        String processId = UUID.randomUUID().toString();
        OperationMappingMigrationCheckProcessContext operationMappingMigrationCheckProcessContext = new OperationMappingMigrationCheckProcessContext(
                processId,
                request.getOrganizationId(),
                request
        );
        migrationProcessManager.registerOperationMappingMigrationCheckProcessContext(operationMappingMigrationCheckProcessContext);
        Map<String, Object> headers = prepareHeaders(operationMappingMigrationCheckProcessContext);
        // b2bMode travels as a header so the route can choose its path without unpacking the
        // request.
        headers.put("b2bMode", request.isB2bMode());
        producerTemplate.sendBodyAndHeaders(
                "seda:operationMappingMigrationCheck?purgeWhenStopping=true",
                operationMappingMigrationCheckProcessContext,
                headers
        );
        return processId;
    }

    @Override
    public String migratePreparedArchive(OperationMappingMigrationRequest request) {
        log.debug("#migratePreparedArchive: request = {}", request);
        request.validate();
        String processId = UUID.randomUUID().toString();
        String organizationId = request.getOrganizationId();

        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = new OperationMappingMigrationProcessContext(
                processId,
                organizationId,
                request
        );

        // Like the other migration, this lookup is scoped to the organization.
        Agent targetAgent = agentDao.getByIdAndOrganizationId(request.getCpiAgentId(), organizationId, request.isUseBatchSqlSession());
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Can't find agent by id %s", request.getCpiAgentId()));
        }
        operationMappingMigrationProcessContext.setTargetAgent(targetAgent);

        // B2B mode registers a B2B context only after reading configuration; the non-B2B branch
        // registers only after the tracked object is found.
        if (request.isB2bMode()) {
            // Organization-level configuration is copied into three context flags, so the route
            // reads them from the context rather than fetching the configuration again.
            MigrationConfigurationResponse migrationConfiguration = migrationConfigurationService.getMigrationConfiguration(organizationId);
            operationMappingMigrationProcessContext.setEnableB2bMigration(migrationConfiguration.isEnableB2bMigration());
            operationMappingMigrationProcessContext.setEnableDeployMainIflow(migrationConfiguration.isEnableDeployMainIflow());
            operationMappingMigrationProcessContext.setEnableActivateAgreement(migrationConfiguration.isEnableActivateAgreement());
            migrationProcessManager.registerB2BMigrationProcessContext(operationMappingMigrationProcessContext);
        } else {
            TrackedObject iflowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(
                    request.getIflowTrackedObjectId(),
                    organizationId,
                    request.isUseBatchSqlSession()
            );

            if (iflowTrackedObject == null) {
                // An unknown tracked object id aborts the start before registration, as a missing
                // agent does.
                throw new ApplicationException(String.format("Can't find IFlow tracked object by id %s", request.getIflowTrackedObjectId()));
            }
            operationMappingMigrationProcessContext.setIflowTrackedObject(iflowTrackedObject);
            migrationProcessManager.registerOperationMappingMigrationProcessContext(operationMappingMigrationProcessContext);
        }
        // Headers are built only after either branch has registered the context, so both paths
        // send the same common header set plus b2bMode.
        Map<String, Object> headers = prepareHeaders(operationMappingMigrationProcessContext);
        headers.put("b2bMode", request.isB2bMode());
        producerTemplate.sendBodyAndHeaders(
                "seda:migrateOperationMappingFromPiToCpi?purgeWhenStopping=true",
                operationMappingMigrationProcessContext,
                headers
        );
        return processId;
    }

    private Map<String, Object> prepareHeaders(MigrationProcessAbstractContext migrationProcessAbstractContext) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("processId", migrationProcessAbstractContext.getRequestId());
        headers.put("organizationId", migrationProcessAbstractContext.getOrganizationId());
        // batchMode is derived from the request's useBatchSqlSession flag, so the route's DAO
        // calls use the same session mode as the lookups done here.
        headers.put("batchMode", migrationProcessAbstractContext.getProcessRequest().isUseBatchSqlSession());
        headers.put("processTitle", migrationProcessAbstractContext.getProcessTitle());
        return headers;
    }
}
