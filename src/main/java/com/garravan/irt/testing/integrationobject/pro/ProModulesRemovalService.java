package com.garravan.irt.testing.integrationobject.pro;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.pro.integration.util.ChannelInfoUtils;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * Removes the IRT modules from the module chains of every communication channel of a PRO agent
 * that the agent's integration objects use; runs on the route of
 * {@link ProModulesRemovalRoute}.
 */
@Slf4j
@Service("proModulesRemovalService")
@RequiredArgsConstructor
public class ProModulesRemovalService {

    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final CommunicationChannelClient communicationChannelClient;

    /**
     * Reads the active version of each channel with IRT modules from the Integration Directory,
     * drops the IRT process steps and the parameter groups only they used, and writes the channels
     * back in one activated change list.
     */
    public void removeAllModules(
        @Header("agentId") String agentId,
        @Header("organizationId") String organizationId,
        @Header("requestId") String requestId
    ) {
        log.info("Removal of all modules of agent {} started, request {}", agentId, requestId);
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);

        IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(organizationId);
        criteria.setAgentId(agentId);
        criteria.setDeleted(false);
        criteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(criteria, false);

        Map<String, CommunicationChannelID> channelsWithModules = new LinkedHashMap<>();
        for (IntegrationObject integrationObject : integrationObjects) {
            if (!(integrationObject.getObjectData() instanceof ProIntegrationObjectData proIntegrationObjectData)) {
                continue;
            }
            List<ChannelInfo> channels = new ArrayList<>();
            if (proIntegrationObjectData.getDeserializedAdditionalData().getSenderChannel() != null) {
                channels.add(proIntegrationObjectData.getDeserializedAdditionalData().getSenderChannel());
            }
            if (proIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels() != null) {
                channels.addAll(proIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels());
            }
            for (ChannelInfo channel : channels) {
                boolean hasIrtModule = channel.getModuleEntities().stream()
                    .anyMatch(moduleEntity -> ChannelInfo.GarravanModuleType.IRT_MODULE.equals(moduleEntity.getGarravanModuleType()));
                if (hasIrtModule && channel.getChannelID() != null) {
                    channelsWithModules.putIfAbsent(channel.getChannelID().toString(), channel.getChannelID());
                }
            }
        }

        List<CommunicationChannel> changedChannels = new ArrayList<>();
        for (CommunicationChannelID channelID : channelsWithModules.values()) {
            CommunicationChannel communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(
                communicationChannelClient.readByHmi(connectionProperties, channelID, null).getBytes(StandardCharsets.UTF_8)
            );
            if (removeIrtModules(communicationChannel)) {
                changedChannels.add(communicationChannel);
            }
        }
        if (!changedChannels.isEmpty()) {
            communicationChannelClient.updateChannelsModuleChainThroughHmi(connectionProperties, changedChannels);
        }
        log.info("Removal of all modules of agent {} finished, request {}: {} channels changed", agentId, requestId, changedChannels.size());
    }

    private static boolean removeIrtModules(CommunicationChannel communicationChannel) {
        ModuleProcess moduleProcess = communicationChannel.getModuleProcess();
        if (moduleProcess == null || moduleProcess.getProcessStep() == null) {
            return false;
        }
        List<ProcessStep> irtSteps = moduleProcess.getProcessStep().stream()
            .filter(processStep -> ChannelInfo.GarravanModuleType.IRT_MODULE.equals(ChannelInfoUtils.getModuleType(processStep.getModuleName())))
            .toList();
        if (irtSteps.isEmpty()) {
            return false;
        }
        moduleProcess.getProcessStep().removeAll(irtSteps);
        Set<String> usedParameterGroupIds = moduleProcess.getProcessStep().stream()
            .map(ProcessStep::getParameterGroupID)
            .collect(Collectors.toSet());
        if (moduleProcess.getParameterGroup() != null) {
            moduleProcess.getParameterGroup().removeIf(parameterGroup -> irtSteps.stream()
                .anyMatch(irtStep -> irtStep.getParameterGroupID() != null && irtStep.getParameterGroupID().equals(parameterGroup.getParameterGroupID()))
                && !usedParameterGroupIds.contains(parameterGroup.getParameterGroupID()));
        }
        return true;
    }
}
