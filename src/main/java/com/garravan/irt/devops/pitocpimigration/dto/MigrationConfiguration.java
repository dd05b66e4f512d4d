package com.garravan.irt.devops.pitocpimigration.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The migration configuration of an organization as stored: the PI and CPI agents taking part, the module
 * replacements, the parameter value replacements, the PI software components per PI agent and the options of
 * the B2B migration.
 */
@Data
@NoArgsConstructor
public class MigrationConfiguration {

    private List<String> piAgentIds = new ArrayList<>();
    private List<String> cpiDevelopmentAgentIds = new ArrayList<>();
    private List<String> cpiProductionAgentIds = new ArrayList<>();
    private List<ModuleReplacement> moduleReplacements = new ArrayList<>();
    private ParameterValueReplacementTable parameterValueReplacementTable = new ParameterValueReplacementTable();
    private Map<String, List<String>> piAgentIdToSwcNames = new HashMap<>();
    private String locationId;
    private boolean enableB2bMigration;
    private boolean enableDeployMainIflow;
    private boolean enableActivateAgreement;
}
