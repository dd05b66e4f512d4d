package com.garravan.irt.service.agent;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.WebApiAccessMode;
import com.garravan.irt.common.dto.smartagentcreation.CreateAgentWithMinimalConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.IflowMessageApiConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.PublicApiConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.WebApiConfigurationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.dao.LandscapeMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.resttemplate.RestTemplateService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Step-by-step setup of a Cloud Integration agent: create it with the least data, then add the
 * public API, the IFlow message API and the web API access one by one. Secrets are stored
 * encrypted; the returned agent is the stored one.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentSmartConfigurationService {

    private final AgentManagementService agentManagementService;
    private final AgentDao agentDao;
    private final LandscapeMapper landscapeMapper;
    private final RestTemplateService restTemplateService;

    @Transactional
    public Agent createAgent(CreateAgentWithMinimalConfigurationRequest request, String organizationId, String currentUserEmail) {
        log.debug("#createAgent: request={}, organizationId={}, currentUserEmail={}", request, organizationId, currentUserEmail);
        if (StringUtils.isBlank(request.getTenantHost())) {
            throw new ApplicationException("Tenant host must be defined");
        }
        Agent agent = new Agent();
        agent.setSystemId(request.getSystemId());
        agent.setPlatform(request.getPlatform() != null ? request.getPlatform() : Platform.CPI);
        agent.setProtocol(Protocol.https);
        agent.setHost(extractHost(request.getTenantHost()));
        agent.setPort(443);
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        if (StringUtils.isNotBlank(request.getCloudPlatformType())) {
            additionalData.setCloudPlatformType(Agent.CloudPlatformType.valueOf(request.getCloudPlatformType().trim().toUpperCase(Locale.ROOT)));
        }
        agent.serializeAdditionalData();
        agentManagementService.save(agent, organizationId, currentUserEmail, true);
        return getAgent(agent.getId(), organizationId);
    }

    @Transactional
    public Agent configurePublicApi(PublicApiConfigurationRequest request, String organizationId) {
        log.debug("#configurePublicApi: request={}, organizationId={}", request, organizationId);
        Agent agent = getAgent(request.getAgentId(), organizationId);
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        additionalData.setAuthenticationType(AuthenticationType.OAUTH);
        additionalData.setPublicApiUrl(request.getHost());
        additionalData.setOauthUrl(request.getOauthTokenUrl());
        additionalData.setPublicApiClientId(request.getClientId());
        additionalData.setPublicApiClientSecret(encrypt(request.getClientSecret()));
        return store(agent);
    }

    @Transactional
    public Agent configureIflowMessagesApi(IflowMessageApiConfigurationRequest request, String organizationId) {
        log.debug("#configureIflowMessagesApi: request={}, organizationId={}", request, organizationId);
        Agent agent = getAgent(request.getAgentId(), organizationId);
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        additionalData.setMessageProcessingHost(extractHost(request.getIflowHost()));
        additionalData.setOauthUrl(request.getOauthTokenUrl());
        additionalData.setClientId(request.getClientId());
        additionalData.setClientSecret(encrypt(request.getClientSecret()));
        additionalData.setDoUseOAuthForTesting(true);
        return store(agent);
    }

    @Transactional
    public Agent configureWebApi(WebApiConfigurationRequest request, String organizationId, String currentUserEmail) {
        log.debug("#configureWebApi: request={}, organizationId={}, currentUserEmail={}", request, organizationId, currentUserEmail);
        Agent agent = getAgent(request.getAgentId(), organizationId);
        if (StringUtils.isNotBlank(request.getWebUiUrl())) {
            agent.setHost(extractHost(request.getWebUiUrl()));
        }
        agent.setUsername(request.getUsername());
        agent.setPassword(encrypt(request.getPassword()));
        agent.getDeserializedAdditionalData().setWebApiAccessMode(WebApiAccessMode.S_USER);
        return store(agent);
    }

    /**
     * A one-step sample landscape: the agent as development system followed by a virtual
     * production system, to try transports with.
     */
    @Transactional
    public CompositeLandscape createSampleCompositeLandscape(String agentId, String organizationId, String currentUserEmail) {
        log.debug("#createSampleCompositeLandscape: agentId={}, organizationId={}, currentUserEmail={}", agentId, organizationId, currentUserEmail);
        Agent agent = getAgent(agentId, organizationId);
        Landscape landscape = new Landscape();
        landscape.setName(String.format("Sample landscape of %s", agent.getSystemId()));
        landscape.setCompositeLandscapeId(UUID.randomUUID().toString());
        landscape.setTransportWorkflow(TransportWorkflow.LATEST_VERSION);
        landscape.setOrderNumber(0);
        landscape.setBinary(true);
        landscape.setPlatform(agent.getPlatform());
        landscape.setOrganizationId(organizationId);
        landscape.setAdditionalData(Landscape.serializeAdditionalData(new Landscape.AdditionalData()));

        List<LandscapeItem> landscapeItems = new ArrayList<>();
        landscapeItems.add(LandscapeItem.builder()
            .id(UUID.randomUUID().toString())
            .agentId(agent.getId())
            .landscapeId(landscape.getId())
            .systemDescription("Development")
            .orderNum(0)
            .build());
        landscapeItems.add(LandscapeItem.builder()
            .id(UUID.randomUUID().toString())
            .agentId(agent.getId())
            .landscapeId(landscape.getId())
            .systemDescription("Production")
            .virtual(true)
            .orderNum(1)
            .build());
        landscape.setLandscapeItems(landscapeItems);
        // inserted with its items set: the approval flag it stores is read from its first target item
        landscapeMapper.insert(landscape);
        landscapeItems.forEach(landscapeMapper::insertLandscapeItem);
        return CompositeLandscape.createFromLandscapes(List.of(landscape));
    }

    private Agent getAgent(String agentId, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, false);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found.", agentId));
        }
        return agent;
    }

    private Agent store(Agent agent) {
        agent.serializeAdditionalData();
        agentDao.update(agent, false);
        // each step changes the credentials: the clients and CSRF tokens cached with the old ones go
        restTemplateService.deleteRestTemplateWrappersWithAuthInterceptor(agent);
        restTemplateService.deleteCsrfTokens(agent);
        return agent;
    }

    private static String encrypt(String secret) {
        return StringUtils.isBlank(secret) ? null : GarravanCipher.create().encrypt(secret);
    }

    /**
     * "https://tenant.example.com/path" and "tenant.example.com" both give "tenant.example.com".
     */
    private static String extractHost(String hostOrUrl) {
        if (StringUtils.isBlank(hostOrUrl)) {
            return hostOrUrl;
        }
        String value = hostOrUrl.trim();
        if (!value.contains("://")) {
            value = "https://" + value;
        }
        String host = URI.create(value).getHost();
        return host != null ? host : hostOrUrl.trim();
    }
}
