package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ParameterValueReplacementTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The migration configuration as the user sees it: the agents resolved, the replacements kept for them and the
 * options.
 */
@Data
@NoArgsConstructor
public class MigrationConfigurationResponse {

    private List<Agent> piAgents = new ArrayList<>();
    private List<Agent> cpiDevelopmentAgents = new ArrayList<>();
    private List<Agent> cpiProductionAgents = new ArrayList<>();
    private List<ModuleReplacement> moduleReplacements = new ArrayList<>();
    private ParameterValueReplacementTable parameterValueReplacementTable = new ParameterValueReplacementTable();
    private Map<String, List<String>> piAgentIdToSwcNames = new HashMap<>();
    private String locationId;
    private boolean enableB2bMigration;
    private boolean enableDeployMainIflow;
    private boolean enableActivateAgreement;
}
