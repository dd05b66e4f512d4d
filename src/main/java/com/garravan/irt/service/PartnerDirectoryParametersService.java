package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameterType;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.PartnerDirectoryTrackedObjectsFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterMetadata;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.garravan.irt.dao.daowrapper.ObjectVersionChangedByGarravanDao;
import com.garravan.irt.dao.service.AgentSearchService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Reads, creates, updates and deletes the string and binary parameters and alternative partners
 * of a Cloud Integration tenant's Partner Directory, and records the changes made for a user so
 * that the synchronization credits them to that user.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PartnerDirectoryParametersService implements PartnerDirectoryParametersServiceFacade {

    private final PartnerDirectoryClient partnerDirectoryClient;
    private final RequestContextCreationService requestContextCreationService;
    private final AgentSearchService agentSearchService;
    private final ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;

    @Override
    public Optional<PartnerDirectoryParameter> retrieveStringParameter(String id, String pid, Agent agent) {
        log.debug("#retrieveStringParameter: id = {}, pid = {}, agentId = {}", id, pid, agent.getId());
        return Optional.ofNullable(partnerDirectoryClient.retrieveParameter(
            requestContextCreationService.createRequestContext(agent), PartnerDirectoryParameterType.STRING_PARAMETER, pid, id
        ));
    }

    @Override
    public Optional<PartnerDirectoryParameter> retrieveBinaryParameter(String id, String pid, Agent agent) {
        log.debug("#retrieveBinaryParameter: id = {}, pid = {}, agentId = {}", id, pid, agent.getId());
        return Optional.ofNullable(partnerDirectoryClient.retrieveParameter(
            requestContextCreationService.createRequestContext(agent), PartnerDirectoryParameterType.BINARY_PARAMETER, pid, id
        ));
    }

    @Override
    public Optional<AlternativePartner> retrieveAlternativePartner(String agency, String scheme, String id, Agent agent) {
        log.debug("#retrieveAlternativePartner: agency = {}, scheme = {}, id = {}, agentId = {}", agency, scheme, id, agent.getId());
        return Optional.ofNullable(partnerDirectoryClient.retrieveAlternativePartner(
            requestContextCreationService.createRequestContext(agent), agency, scheme, id
        ));
    }

    /**
     * A request for the parameter pid/id of the agent with the payload of a tracked object of the
     * same type: the text (UTF-8) of a string parameter, the bytes and content type of a binary one.
     */
    @Override
    public PartnerDirectoryParameterRequest createPartnerDirectoryParameterRequest(String id, String pid, byte[] payload,
                                                                                   TrackedObject sourceTrackedObject, String agentId) {
        TrackedObjectType type = sourceTrackedObject.getObjectType();
        PartnerDirectoryParameterRequest request = new PartnerDirectoryParameterRequest();
        if (TrackedObjectType.STRING_PARAMETER.equals(type)) {
            request.setValue(payload != null ? new String(payload, StandardCharsets.UTF_8) : null);
            request.setPartnerDirectoryParameterMetadata(
                new PartnerDirectoryParameterMetadata(pid, id, null, type, agentId, sourceTrackedObject.getId(), null, null)
            );
        } else if (TrackedObjectType.BINARY_PARAMETER.equals(type)) {
            request.setValueBytes(payload);
            request.setPartnerDirectoryParameterMetadata(new PartnerDirectoryParameterMetadata(
                pid, id, sourceTrackedObject.getDeserializedAdditionalData().getContentType(), type, agentId,
                sourceTrackedObject.getId(), null, null
            ));
        } else {
            throw new ApplicationException(String.format("%s %s is not a Partner Directory parameter", type, sourceTrackedObject.getName()));
        }
        return request;
    }

    /**
     * Creates the parameter and returns it as the tenant stores it (null if it can't be read back).
     */
    @Override
    public PartnerDirectoryParameter createPartnerDirectoryParameter(PartnerDirectoryParameterRequest request, Agent agent,
                                                                     String userTechnicalId, boolean batchMode) {
        log.debug("#createPartnerDirectoryParameter: request = {}, agentId = {}", request, agent.getId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        PartnerDirectoryParameter parameter = toPartnerDirectoryParameter(request);
        partnerDirectoryClient.createParameter(requestContext, parameter);
        return readBackAndRegisterChange(requestContext, parameter, agent, userTechnicalId);
    }

    /**
     * Replaces the value of the parameter and returns it as the tenant stores it (null if it can't
     * be read back).
     */
    @Override
    public PartnerDirectoryParameter updatePartnerDirectoryParameter(PartnerDirectoryParameterRequest request, Agent agent,
                                                                     String userTechnicalId, boolean batchMode) {
        log.debug("#updatePartnerDirectoryParameter: request = {}, agentId = {}", request, agent.getId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        PartnerDirectoryParameter parameter = toPartnerDirectoryParameter(request);
        partnerDirectoryClient.updateParameter(requestContext, parameter);
        return readBackAndRegisterChange(requestContext, parameter, agent, userTechnicalId);
    }

    /**
     * Creates the alternative partner (agency, scheme and id of the metadata) pointing to the
     * metadata's pid.
     */
    @Override
    public void createAlternativePartner(PartnerDirectoryParameterRequest request, Agent agent, String userTechnicalId, boolean batchMode) {
        log.debug("#createAlternativePartner: request = {}, agentId = {}", request, agent.getId());
        PartnerDirectoryParameterMetadata metadata = request.getPartnerDirectoryParameterMetadata();
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        partnerDirectoryClient.createAlternativePartner(requestContext, AlternativePartner.builder()
            .agency(metadata.getAgency())
            .scheme(metadata.getScheme())
            .id(metadata.getId())
            .pid(metadata.getPid())
            .build());
        AlternativePartner created = partnerDirectoryClient.retrieveAlternativePartner(
            requestContext, metadata.getAgency(), metadata.getScheme(), metadata.getId()
        );
        registerChangeByTool(
            agent,
            TrackedObjectType.ALTERNATIVE_PARTNER,
            PartnerDirectoryUtils.createTrackedObjectNameFromAlternativePartnerIdentifiers(metadata.getAgency(), metadata.getScheme(), metadata.getId()),
            created != null ? created.getLastModifiedTime() : null,
            userTechnicalId
        );
    }

    /**
     * Deletes the given parameters and alternative partners on the agent's tenant; entries that
     * are already gone are skipped.
     */
    @Override
    public void deletePartnerDirectoryParameters(List<PartnerDirectoryParameterKey> partnerDirectoryParameterKeys, String agentId,
                                                 String organizationId, boolean batchMode) {
        log.debug("#deletePartnerDirectoryParameters: keys = {}, agentId = {}", partnerDirectoryParameterKeys, agentId);
        if (CollectionUtils.isEmpty(partnerDirectoryParameterKeys)) {
            return;
        }
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId, batchMode);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        for (PartnerDirectoryParameterKey key : partnerDirectoryParameterKeys) {
            try {
                switch (key.getType()) {
                    case STRING_PARAMETER -> partnerDirectoryClient.deleteParameter(
                        requestContext, PartnerDirectoryParameterType.STRING_PARAMETER, key.getPid(), key.getId());
                    case BINARY_PARAMETER -> partnerDirectoryClient.deleteParameter(
                        requestContext, PartnerDirectoryParameterType.BINARY_PARAMETER, key.getPid(), key.getId());
                    case ALTERNATIVE_PARTNER -> partnerDirectoryClient.deleteAlternativePartner(
                        requestContext, key.getAgency(), key.getScheme(), key.getId());
                    default -> throw new ApplicationException(String.format("%s is not a Partner Directory parameter type", key.getType()));
                }
            } catch (ClientIntegrationException ex) {
                if (!(ex.getCause() instanceof HttpClientErrorException.NotFound)) {
                    throw ex;
                }
                log.debug("Partner Directory entry {} is already deleted", key);
            }
        }
    }

    /**
     * Replaces every given iFlow address (the text of an element, e.g. &lt;Service&gt;/orders&lt;/Service&gt;)
     * by the address the landscape's url path mapping rule gives for the target system.
     */
    @Override
    public byte[] updateInterfaceDeterminationParamPayloadByLandscapeRule(Landscape landscape, byte[] payload, List<String> interfaceDeterminationUrls) {
        if (payload == null || CollectionUtils.isEmpty(interfaceDeterminationUrls)) {
            return payload;
        }
        ParameterMappingRules parameterMappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        String content = new String(payload, StandardCharsets.UTF_8);
        for (String url : interfaceDeterminationUrls.stream().filter(StringUtils::isNotBlank).distinct().toList()) {
            String targetUrl = parameterMappingRules.getTargetUrlPath(url, null);
            if (targetUrl != null && !Objects.equals(url, targetUrl)) {
                content = content.replace(">" + url + "<", ">" + targetUrl + "<");
            }
        }
        return content.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The parameter of the API: the text of a string parameter; the Base64 value of a binary one.
     * Binary content types kept without compression (zip, gz, zlib, crt) are stored by the
     * synchronization as the Base64 text itself, so their bytes are sent as text.
     */
    private static PartnerDirectoryParameter toPartnerDirectoryParameter(PartnerDirectoryParameterRequest request) {
        PartnerDirectoryParameterMetadata metadata = request.getPartnerDirectoryParameterMetadata();
        PartnerDirectoryParameter.PartnerDirectoryParameterBuilder builder = PartnerDirectoryParameter.builder()
            .pid(metadata.getPid())
            .id(metadata.getId());
        if (TrackedObjectType.STRING_PARAMETER.equals(metadata.getType())) {
            return builder.type(PartnerDirectoryParameterType.STRING_PARAMETER)
                .value(request.getValue())
                .build();
        }
        if (TrackedObjectType.BINARY_PARAMETER.equals(metadata.getType())) {
            byte[] valueBytes = request.getValueBytes() != null ? request.getValueBytes() : new byte[0];
            String value = PartnerDirectoryTrackedObjectsFactory.CONTENT_TYPES_WITHOUT_COMPRESSION.contains(metadata.getContentType())
                ? new String(valueBytes, StandardCharsets.UTF_8)
                : Base64.getEncoder().encodeToString(valueBytes);
            return builder.type(PartnerDirectoryParameterType.BINARY_PARAMETER)
                .contentType(metadata.getContentType())
                .value(value)
                .build();
        }
        throw new ApplicationException(String.format("%s is not a Partner Directory parameter type", metadata.getType()));
    }

    private PartnerDirectoryParameter readBackAndRegisterChange(RequestContext requestContext, PartnerDirectoryParameter parameter,
                                                                Agent agent, String userTechnicalId) {
        PartnerDirectoryParameter stored = partnerDirectoryClient.retrieveParameter(requestContext, parameter.getType(), parameter.getPid(), parameter.getId());
        registerChangeByTool(
            agent,
            TrackedObjectType.valueOf(parameter.getType().name()),
            PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(parameter.getPid(), parameter.getId()),
            stored != null ? stored.getModificationDate() : null,
            userTechnicalId
        );
        return stored;
    }

    /**
     * The next synchronization finds the new version and sets the user as its author.
     */
    private void registerChangeByTool(Agent agent, TrackedObjectType objectType, String objectName, Date changeDate, String userTechnicalId) {
        if (StringUtils.isBlank(userTechnicalId)) {
            return;
        }
        objectVersionChangedByGarravanDao.insert(new ObjectVersionChangedByGarravan(
            agent.getOrganizationId(),
            agent.getId(),
            ObjectVersionChangedByGarravan.ChangeType.NEW_VERSION,
            objectType,
            objectName,
            changeDate != null ? changeDate : new Date(),
            userTechnicalId
        ));
    }
}
