package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of agents: ids, system ids, host and platforms.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AgentSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> agentIds;
    private List<String> agentSystemIds;
    private String host;
    private List<Platform> platforms;

    public AgentSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public AgentSearchCriteria(String organizationId, List<String> agentIds, List<String> agentSystemIds, String host, List<Platform> platforms) {
        super(organizationId);
        this.agentIds = agentIds;
        this.agentSystemIds = agentSystemIds;
        this.host = host;
        this.platforms = platforms;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static AgentSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
