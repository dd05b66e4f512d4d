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

    public SendMessageRequestSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public SendMessageRequestSearchCriteria(String organizationId, List<String> sendMessageRequestIds) {
        super(organizationId);
        this.sendMessageRequestIds = sendMessageRequestIds;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static SendMessageRequestSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
