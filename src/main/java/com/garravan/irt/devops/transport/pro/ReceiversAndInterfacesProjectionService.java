package com.garravan.irt.devops.transport.pro;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Projects an integrated configuration onto the receivers and interfaces chosen for it: the receivers and receiver
 * interfaces marked excluded in the projection configs are removed from it (with their outbound processing).
 * A receiver is named "party|component", or "component" without a party.
 */
@Slf4j
@Service
public class ReceiversAndInterfacesProjectionService {

    public void excludeReceiversAndInterfaces(CommonIntegratedConfiguration commonIntegratedConfiguration,
                                              List<ReceiverProjectionConfig> receiverProjectionConfigs) {
        if (commonIntegratedConfiguration.getIntegratedConfiguration750() == null || CollectionUtils.isEmpty(receiverProjectionConfigs)) {
            return;
        }
        List<ReceiverInterfaces> receiverInterfacesList = commonIntegratedConfiguration.getIntegratedConfiguration750().getReceiverInterfaces();
        List<OutboundProcessing> outboundProcessingList = commonIntegratedConfiguration.getIntegratedConfiguration750().getOutboundProcessing();
        for (ReceiverProjectionConfig receiverProjectionConfig : receiverProjectionConfigs) {
            if (receiverProjectionConfig.isIgnored()) {
                continue;
            }
            String receiverName = receiverProjectionConfig.getName();
            if (receiverProjectionConfig.isExcluded()) {
                receiverInterfacesList.removeIf(receiverInterfaces -> receiverName.equals(receiverName(receiverInterfaces.getReceiver())));
                outboundProcessingList.removeIf(outboundProcessing -> receiverName.equals(receiverName(outboundProcessing.getReceiver())));
                continue;
            }
            Set<String> excludedInterfaces = CollectionUtils.emptyIfNull(receiverProjectionConfig.getInterfaceProjectionConfigs()).stream()
                .filter(InterfaceProjectionConfig::isExcluded)
                .map(InterfaceProjectionConfig::getName)
                .collect(Collectors.toSet());
            if (excludedInterfaces.isEmpty()) {
                continue;
            }
            for (ReceiverInterfaces receiverInterfaces : receiverInterfacesList) {
                if (!receiverName.equals(receiverName(receiverInterfaces.getReceiver()))) {
                    continue;
                }
                for (IntegratedConfigurationReceiverInterfaceRule rule : receiverInterfaces.getReceiverInterfaceRule()) {
                    rule.getInterface().removeIf(designObjectID -> excludedInterfaces.contains(designObjectID.getName()));
                }
                receiverInterfaces.getReceiverInterfaceRule().removeIf(rule -> rule.getInterface().isEmpty());
            }
            outboundProcessingList.removeIf(outboundProcessing -> receiverName.equals(receiverName(outboundProcessing.getReceiver()))
                && isExcludedInterface(outboundProcessing.getReceiverInterface(), excludedInterfaces));
        }
        receiverInterfacesList.removeIf(receiverInterfaces -> receiverInterfaces.getReceiverInterfaceRule().isEmpty());
    }

    private static boolean isExcludedInterface(DesignObjectID receiverInterface, Set<String> excludedInterfaces) {
        return receiverInterface != null && excludedInterfaces.contains(receiverInterface.getName());
    }

    private static String receiverName(CommunicationComponentID receiver) {
        if (receiver == null) {
            return null;
        }
        String componentId = StringUtils.defaultString(receiver.getComponentID());
        return StringUtils.isNotEmpty(receiver.getPartyID()) ? receiver.getPartyID() + "|" + componentId : componentId;
    }
}
