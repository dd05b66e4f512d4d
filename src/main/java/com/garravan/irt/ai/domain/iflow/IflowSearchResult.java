package com.garravan.irt.ai.domain.iflow;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One iFlow found by a search, with its agent, runtime status, endpoints and, when asked for, its
 * documentation text.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IflowSearchResult {

    private String id;
    private String name;
    private String displayedName;
    private String packageName;
    private String version;
    private Date lastChangeDate;
    private String agentId;
    private String agentSystemName;
    private String runtimeStatus;
    private String description;
    private List<Sender> senders;
    private List<Receiver> receivers;

    /**
     * A sender endpoint of the iFlow.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Sender {
        private String system;
        private String name;
        private String componentType;
        private String url;
    }

    /**
     * A receiver endpoint of the iFlow.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Receiver {
        private String componentType;
        private String url;
    }
}
