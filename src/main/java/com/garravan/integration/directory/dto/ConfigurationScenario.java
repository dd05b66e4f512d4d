package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Configuration scenario.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigurationScenario {

    private String configurationScenarioID;
    private AdministrativeData administrativeData;
}
