package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of message runs.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MessageRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> messageRunIds;
    private List<String> inboundMessageIds;
    private List<String> externalMessageIds;
    private List<String> testRunIds;

    public MessageRunSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public MessageRunSearchCriteria(String organizationId, List<String> messageRunIds, List<String> inboundMessageIds, List<String> externalMessageIds, List<String> testRunIds) {
        super(organizationId);
        this.messageRunIds = messageRunIds;
        this.inboundMessageIds = inboundMessageIds;
        this.externalMessageIds = externalMessageIds;
        this.testRunIds = testRunIds;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static MessageRunSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
