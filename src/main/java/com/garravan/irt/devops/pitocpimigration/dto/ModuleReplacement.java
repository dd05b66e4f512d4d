package com.garravan.irt.devops.pitocpimigration.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A rule of the migration configuration: a custom adapter module (by name) is replaced by a Groovy script of a
 * script collection on a CPI development agent.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModuleReplacement implements Serializable {

    private String moduleName;
    private CpiScript cpiScript;

    /**
     * The script a module is replaced with, with the script collection and agent it belongs to.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CpiScript implements Serializable {
        private String agentId;
        private String agentSystemId;
        private String scriptCollectionGroupId;
        private String scriptCollectionName;
        private String scriptGroupId;
        private String scriptName;
        private String scriptFunctionName;
    }

    /**
     * A module on an agent: only one replacement is allowed per key.
     */
    @Data
    @AllArgsConstructor
    public static class Key {
        private String moduleName;
        private String cpiAgentSystemId;
    }
}
