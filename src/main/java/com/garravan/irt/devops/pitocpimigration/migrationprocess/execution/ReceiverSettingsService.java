package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The receiver settings of a migration check: one per receiver of the ICO with one interface settings per receiver
 * interface (and operation mapping). On a repeated check the user's choices stored in the request (excluded
 * receivers and interfaces, the iFlow data of an interface) are kept.
 */
@Slf4j
@Service
public class ReceiverSettingsService {

    public List<ReceiverSettings> getReceiverSettingsList(IntegratedConfiguration750 integratedConfiguration,
                                                          List<ReceiverSettings> storedReceiverSettingsList,
                                                          boolean initialCheck,
                                                          ProfileType profileType) {
        Map<String, ReceiverSettings> serviceNameToReceiverSettings = new LinkedHashMap<>();
        for (ReceiverInterfaces receiverInterfaces : CollectionUtils.emptyIfNull(integratedConfiguration.getReceiverInterfaces())) {
            CommunicationComponentID receiver = receiverInterfaces.getReceiver();
            String serviceName = receiver != null ? StringUtils.defaultString(receiver.getComponentID()) : "";
            ReceiverSettings receiverSettings = serviceNameToReceiverSettings.computeIfAbsent(serviceName, name -> {
                ReceiverSettings settings = new ReceiverSettings();
                settings.setServiceName(name);
                settings.setName(receiver != null && StringUtils.isNotEmpty(receiver.getPartyID())
                    ? String.format("%s|%s", receiver.getPartyID(), name)
                    : name);
                return settings;
            });
            for (IntegratedConfigurationReceiverInterfaceRule rule : CollectionUtils.emptyIfNull(receiverInterfaces.getReceiverInterfaceRule())) {
                for (DesignObjectID receiverInterface : CollectionUtils.emptyIfNull(rule.getInterface())) {
                    InterfaceSettings interfaceSettings = new InterfaceSettings();
                    interfaceSettings.setName(receiverInterface.getName());
                    interfaceSettings.setShortName(receiverInterface.getName());
                    interfaceSettings.setMapping(rule.getMapping() != null ? rule.getMapping().getName() : null);
                    receiverSettings.getInterfaceSettingsList().add(interfaceSettings);
                }
            }
        }
        List<ReceiverSettings> receiverSettingsList = new ArrayList<>(serviceNameToReceiverSettings.values());
        if (!initialCheck && storedReceiverSettingsList != null) {
            applyStoredChoices(receiverSettingsList, storedReceiverSettingsList);
        }
        log.debug("{} receiver settings for profile {}", receiverSettingsList.size(), profileType);
        return receiverSettingsList;
    }

    /**
     * The receivers and interfaces as projection configs of the iFlow (excluded ones are marked, not left out).
     */
    public List<ReceiverProjectionConfig> receiverSettingsListToReceiverProjectionConfigs(List<ReceiverSettings> receiverSettingsList) {
        List<ReceiverProjectionConfig> receiverProjectionConfigs = new ArrayList<>();
        for (ReceiverSettings receiverSettings : CollectionUtils.emptyIfNull(receiverSettingsList)) {
            ReceiverProjectionConfig receiverProjectionConfig = ReceiverProjectionConfig.builder()
                .name(receiverSettings.getName())
                .ignored(false)
                .excluded(receiverSettings.isExcluded())
                .build();
            for (InterfaceSettings interfaceSettings : CollectionUtils.emptyIfNull(receiverSettings.getInterfaceSettingsList())) {
                receiverProjectionConfig.getInterfaceProjectionConfigs().add(InterfaceProjectionConfig.builder()
                    .name(interfaceSettings.getName())
                    .condition(interfaceSettings.getPiFormOfCondition())
                    .mapping(interfaceSettings.getMapping())
                    .excluded(interfaceSettings.isExcluded())
                    .build());
            }
            receiverProjectionConfigs.add(receiverProjectionConfig);
        }
        return receiverProjectionConfigs;
    }

    private void applyStoredChoices(List<ReceiverSettings> receiverSettingsList, List<ReceiverSettings> storedReceiverSettingsList) {
        for (ReceiverSettings receiverSettings : receiverSettingsList) {
            storedReceiverSettingsList.stream()
                .filter(stored -> Objects.equals(stored.getServiceName(), receiverSettings.getServiceName()))
                .findFirst()
                .ifPresent(stored -> {
                    receiverSettings.setExcluded(stored.isExcluded());
                    for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                        CollectionUtils.emptyIfNull(stored.getInterfaceSettingsList()).stream()
                            .filter(storedInterface -> Objects.equals(storedInterface.getName(), interfaceSettings.getName())
                                && Objects.equals(storedInterface.getMapping(), interfaceSettings.getMapping()))
                            .findFirst()
                            .ifPresent(storedInterface -> {
                                interfaceSettings.setExcluded(storedInterface.isExcluded());
                                interfaceSettings.setIflowMigrationData(storedInterface.getIflowMigrationData());
                            });
                    }
                });
        }
    }
}
