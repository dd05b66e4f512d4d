package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of message monitor filters.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MessageMonitorFilterSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> messageMonitorFilterIds;
    private String agentId;

    public MessageMonitorFilterSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public MessageMonitorFilterSearchCriteria(String organizationId, List<String> messageMonitorFilterIds, String agentId) {
        super(organizationId);
        this.messageMonitorFilterIds = messageMonitorFilterIds;
        this.agentId = agentId;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static MessageMonitorFilterSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
