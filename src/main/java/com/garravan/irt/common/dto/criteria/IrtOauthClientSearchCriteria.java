package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of OAuth clients.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class IrtOauthClientSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> clientIds;
    private List<String> agentIds;

    public IrtOauthClientSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public IrtOauthClientSearchCriteria(String organizationId, List<String> clientIds, List<String> agentIds) {
        super(organizationId);
        this.clientIds = clientIds;
        this.agentIds = agentIds;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static IrtOauthClientSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
