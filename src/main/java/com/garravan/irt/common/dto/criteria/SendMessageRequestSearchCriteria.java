package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of send message requests.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SendMessageRequestSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> sendMessageRequestIds;
    /**
     * Requests of the integration objects of this agent (test system).
     */
    private String agentId;
    private List<String> collections;
    /**
     * Same meaning as sendMessageRequestIds, under the name the REST parameters use.
     */
    private List<String> ids;
    private List<String> integrationObjectIds;

    public SendMessageRequestSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public SendMessageRequestSearchCriteria(
        String organizationId,
        List<String> sendMessageRequestIds,
        String agentId,
        List<String> collections,
        List<String> ids,
        List<String> integrationObjectIds
    ) {
        super(organizationId);
        this.sendMessageRequestIds = sendMessageRequestIds;
        this.agentId = agentId;
        this.collections = collections;
        this.ids = ids;
        this.integrationObjectIds = integrationObjectIds;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static SendMessageRequestSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
