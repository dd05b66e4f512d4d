package com.garravan.irt.devops.transport.pro;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import java.util.Collections;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Transports a configuration scenario of the Integration Directory: the scenario of the source
 * system is created on the target, or replaces the one there, in the changelist of the transport.
 * The scenario's objects are transported as objects of their own.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ConfigurationScenarioTransportService {

    private final ConfigurationScenarioClient configurationScenarioClient;

    public ConfigurationObjectModifyOut transportConfigurationScenario(ConfigurationScenario configurationScenario,
                                                                       ChangeListID changeListId,
                                                                       ConnectionProperties targetConnectionProperties) throws DirectoryOperationException {
        log.debug("Transporting configuration scenario {}", configurationScenario.getConfigurationScenarioID());
        // Who changed the scenario and when belongs to the source system.
        configurationScenario.setAdministrativeData(null);
        return configurationScenarioClient.saveOrUpdate(
            targetConnectionProperties,
            Collections.singletonList(configurationScenario),
            changeListId,
            false
        );
    }
}
