package com.garravan.irt.ai.domain.iflow;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Dependencies of one iFlow: the objects it uses (scripts, mappings, archives, other iFlows) and
 * the objects that use it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IflowDependencyGraph {

    private String iflowId;
    private String iflowName;
    private String packageName;
    private String version;
    private String agentId;
    private String agentSystemName;
    private String url;
    private List<Dependency> parents;
    private List<Dependency> children;

    /**
     * One object linked to the iFlow.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Dependency {
        private String id;
        private String name;
        private String objectType;
        private String packageName;
        private String version;
    }
}
