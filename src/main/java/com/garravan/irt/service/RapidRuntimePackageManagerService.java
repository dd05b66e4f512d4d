/*
 * Installs three bundled integration flows into one shared package on the integration tenant
 * reached through an agent, then deploys them. Each deploy method builds the agent's request
 * context, finds the package by technical name or creates it, and uploads the flow bundle. The
 * script executor and RFC proxy bundles are classpath zips; the XSLT bundle comes from a model the
 * caller supplies. The script executor deployment is triggered with the artifact's external id,
 * looked up after upload, and is not awaited. The XSLT and RFC proxy deployments go through the
 * public API and are polled until the runtime artifact is started, has failed, or time runs out.
 * The package must exist before upload, and the flow must be uploaded before deploy.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.cpi.integration.CpiIFlowUploader;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class RapidRuntimePackageManagerService {

    /**
     * Built by CpiIntegrationConstants helpers. The technical name is both the filter for the
     * package lookup and the package name passed on every upload, so all three flows share one
     * package.
     */
    public static final String RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME = CpiIntegrationConstants.buildIrtPackageTechnicalName("RapidRuntime");
    public static final String RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME = CpiIntegrationConstants.buildIrtPackageDisplayName("Rapid Runtime");
    public static final String SCRIPT_EXECUTOR_TECHNICAL_NAME = "ScriptExecutor";
    public static final String XSLT_EXECUTOR_TECHNICAL_NAME = "XSLT_Executor";
    public static final String RFC_PROXY_TECHNICAL_NAME = "RFC_Proxy";

    /**
     * Overall cap on polling, in milliseconds: 300_000 ms is the 5 minutes named in the timeout
     * message.
     */
    private static final long MAX_IFLOW_DEPLOYMENT_TIMEOUT = 300_000;

    /**
     * Pause before each status check. Only these pauses count toward MAX_IFLOW_DEPLOYMENT_TIMEOUT,
     * not the time spent in the status requests themselves.
     */
    private static final long SLEEP_TIMEOUT_FOR_IFLOW_DEPLOYMENT = 2000;

    private final AgentDao agentDao;

    private final RequestContextCreationService requestContextCreationService;

    private final IntegrationPackageClient integrationPackageClient;

    private final CpiIFlowUploader cpiIFlowUploader;

    private final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;

    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;

    /**
     * Flow bundles injected from the classpath rapid-runtime folder. Each deploy call reads its
     * bundle again, opening a new stream every time.
     */
    private final Resource scriptExecutor;

    private final Resource xsltExecutor;

    private final Resource rfcProxy;

    public RapidRuntimePackageManagerService(AgentDao agentDao,
                                             RequestContextCreationService requestContextCreationService,
                                             IntegrationPackageClient integrationPackageClient,
                                             CpiIFlowUploader cpiIFlowUploader,
                                             CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader,
                                             CpiIntegrationFlowClient cpiIntegrationFlowClient,
                                             CpiRuntimeArtifactService cpiRuntimeArtifactService,
                                             @Value("classpath:rapid-runtime/ScriptExecutor.zip") Resource scriptExecutor,
                                             @Value("classpath:rapid-runtime/XsltExecutor.zip") Resource xsltExecutor,
                                             @Value("classpath:rapid-runtime/RfcProxy.zip") Resource rfcProxy) {
        this.agentDao = agentDao;
        this.requestContextCreationService = requestContextCreationService;
        this.integrationPackageClient = integrationPackageClient;
        this.cpiIFlowUploader = cpiIFlowUploader;
        this.cpiIntegrationObjectDataRuntimeLoader = cpiIntegrationObjectDataRuntimeLoader;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
        this.scriptExecutor = scriptExecutor;
        this.xsltExecutor = xsltExecutor;
        this.rfcProxy = rfcProxy;
    }

    /**
     * The agent is looked up by id within the organization, so an agent id from another
     * organization does not resolve here.
     */
    public void deployScriptExecutorIFlow(String agentId, String organizationId) {
        log.debug("#deployScriptExecutorIFlow: agentId = {}, organizationId = {}", agentId, organizationId);

        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // The package is resolved or created before the zip is read. If the read fails, the
        // package may already have been created.
        String packageExternalId = getRapidRuntimePackageExternalIdOrCreateIfNecessary(agent);
        byte[] bundledModel;
        // try-with-resources closes the stream; an IOException is rethrown as
        // ApplicationException, so nothing is uploaded.
        try (InputStream inputStream = scriptExecutor.getInputStream()) {
            bundledModel = IOUtils.toByteArray(inputStream);
        } catch (IOException ex) {
            throw new ApplicationException("Can't read ScriptExecutor.zip", ex);
        }
        cpiIFlowUploader.createOrUpdateIflow(
            agent,
            RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME,
            RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME,
            packageExternalId,
            SCRIPT_EXECUTOR_TECHNICAL_NAME,
            "Script Executor",
            "Script Executor",
            bundledModel
        );
        // Reads the uploaded flow back to obtain its external id, which deployIFlow needs together
        // with the package id; the upload call itself returns nothing used here.
        CpiIntegrationObjectData artifactData = cpiIntegrationObjectDataRuntimeLoader.getCpiIFlow(
            agent,
            RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME,
            RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME,
            packageExternalId,
            SCRIPT_EXECUTOR_TECHNICAL_NAME
        );
        // Fire-and-forget: returns once deployment is requested, with no
        // waitWhileIFlowGetsDeployed step unlike the other two flows.
        cpiIntegrationFlowClient.deployIFlow(requestContext, packageExternalId, artifactData.getExternalId(), SCRIPT_EXECUTOR_TECHNICAL_NAME);
    }

    /**
     * The bundle comes from iflowModel rather than a classpath resource; getXsltExecutorIFlowModel
     * is the method here that builds such a model from XsltExecutor.zip.
     */
    public void deployXsltExecutorIFlow(Agent agent, IFlowModel iflowModel) {
        log.debug("#deployXsltExecutorIFlow");

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        String packageExternalId = getRapidRuntimePackageExternalIdOrCreateIfNecessary(agent);
        cpiIFlowUploader.createOrUpdateIflow(
            agent,
            RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME,
            RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME,
            packageExternalId,
            XSLT_EXECUTOR_TECHNICAL_NAME,
            "XSLT Executor",
            "XSLT Executor",
            iflowModel.getBundledModel()
        );
        // The public API deploys by technical name alone. The returned task id may be null, in
        // which case checkIFlowDeployment skips the task status and checks only the runtime
        // artifact.
        String taskId = cpiIntegrationFlowClient.deployIFlowViaPublicApi(requestContext, XSLT_EXECUTOR_TECHNICAL_NAME);
        waitWhileIFlowGetsDeployed(agent, XSLT_EXECUTOR_TECHNICAL_NAME, taskId);
    }

    public void deployRfcProxyIFlow(Agent agent) {
        log.debug("#deployRfcProxyIFlow");

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        String packageExternalId = getRapidRuntimePackageExternalIdOrCreateIfNecessary(agent);

        byte[] bundledModel;
        try (InputStream inputStream = rfcProxy.getInputStream()) {
            bundledModel = IOUtils.toByteArray(inputStream);
        } catch (IOException ex) {
            throw new ApplicationException("Can't read RfcProxy.zip", ex);
        }

        cpiIFlowUploader.createOrUpdateIflow(
            agent,
            RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME,
            RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME,
            packageExternalId,
            RFC_PROXY_TECHNICAL_NAME,
            "RFC Proxy",
            "RFC Proxy",
            bundledModel
        );
        String taskId = cpiIntegrationFlowClient.deployIFlowViaPublicApi(requestContext, RFC_PROXY_TECHNICAL_NAME);
        waitWhileIFlowGetsDeployed(agent, RFC_PROXY_TECHNICAL_NAME, taskId);
    }

    /**
     * Reads the zip on every call and wraps it under the technical name "XSLT_Executor", the same
     * string as XSLT_EXECUTOR_TECHNICAL_NAME, so the upload and the deploy name agree.
     */
    public IFlowModel getXsltExecutorIFlowModel() {
        byte[] bundledModel;
        try (InputStream inputStream = xsltExecutor.getInputStream()) {
            bundledModel = IOUtils.toByteArray(inputStream);
        } catch (IOException ex) {
            throw new ApplicationException("Can't read XsltExecutor.zip", ex);
        }
        return IFlowModel.create("XSLT_Executor", bundledModel);
    }

    /**
     * Queries packages with a TechnicalName filter. With no match it creates the package at
     * version 1.0 and returns the id from the create call. With one or more matches it returns the
     * first match's external id. Each client call gets a freshly created request context.
     */
    private String getRapidRuntimePackageExternalIdOrCreateIfNecessary(Agent agent) {
        List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(
            requestContextCreationService.createRequestContext(agent),
            String.format("TechnicalName eq '%s'", RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME)
        );
        if (integrationPackages.isEmpty()) {
            CreateOrUpdatePackageRequest createOrUpdatePackageRequest = new CreateOrUpdatePackageRequest();
            createOrUpdatePackageRequest.setTechnicalName(RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME);
            createOrUpdatePackageRequest.setDisplayName(RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME);
            createOrUpdatePackageRequest.setShortDescription("Acme Rapid Runtime");
            createOrUpdatePackageRequest.setVersion("1.0");
            return integrationPackageClient.createIntegrationPackage(
                requestContextCreationService.createRequestContext(agent),
                createOrUpdatePackageRequest
            );
        }
        return integrationPackages.get(0).getExternalId();
    }

    /**
     * Sleeps first, then checks, and repeats while not deployed and timePassed <= 300000. Worked
     * numbers: after check n, timePassed = 2000n; n = 150 gives exactly 300000, which still loops,
     * so the loop stops after the 151st check at 302000 ms of sleeping. An interrupt during the
     * sleep ends the wait with a RuntimeException.
     */
    private void waitWhileIFlowGetsDeployed(Agent agent, String iflowTechnicalName, String taskId) {
        long timePassed = 0;
        boolean deployedSuccessfully;
        do {
            try {
                Thread.sleep(SLEEP_TIMEOUT_FOR_IFLOW_DEPLOYMENT);
                timePassed += SLEEP_TIMEOUT_FOR_IFLOW_DEPLOYMENT;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            deployedSuccessfully = checkIFlowDeployment(agent, iflowTechnicalName, taskId);
        } while (!deployedSuccessfully && timePassed <= MAX_IFLOW_DEPLOYMENT_TIMEOUT);
        // Reached only on timeout. A failed deployment throws from checkIFlowDeployment before
        // this point.
        if (!deployedSuccessfully) {
            throw new ApplicationException(String.format("%s IFlow doesn't get deployed within 5 minutes. Please check", iflowTechnicalName));
        }
    }

    /**
     * Works in two stages. With a task id, task status DEPLOYING means "not yet", SUCCESS moves on
     * to the artifact check, and any other value, including null, throws and ends polling at once.
     * Then the runtime artifact status decides: ERROR throws, STARTED returns true, and anything
     * else returns false. A SUCCESS task whose artifact is not yet STARTED therefore keeps
     * polling.
     */
    private boolean checkIFlowDeployment(
        Agent testSystemAgent,
        String iflowTechnicalName,
        String taskId
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(testSystemAgent);

        if (taskId != null) {
            String deployStatus = cpiIntegrationFlowClient.checkDeploymentStatus(requestContext, taskId);
            if ("DEPLOYING".equals(deployStatus)) {
                return false;
            } else if (!"SUCCESS".equals(deployStatus)) {
                throw new RuntimeException(String.format("Deployment of IFlow %s has failed", iflowTechnicalName));
            }
        }

        IntegrationContent integrationContent = cpiRuntimeArtifactService.getRuntimeArtifact(iflowTechnicalName, requestContext);
        String integrationRuntimeArtifactStatus = integrationContent.getStatus();
        // "ERROR".equals tolerates a null status, which falls through to the false branch and
        // keeps the poll going.
        if ("ERROR".equals(integrationRuntimeArtifactStatus)) {
            throw new RuntimeException(String.format("Deployment of IFlow %s has failed", iflowTechnicalName));
        } else if (!"STARTED".equals(integrationRuntimeArtifactStatus)) {
            return false;
        }
        return true;
    }
}
