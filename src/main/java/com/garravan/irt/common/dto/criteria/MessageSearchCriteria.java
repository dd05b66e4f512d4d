package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Direction;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of messages.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MessageSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> messageIds;
    private List<String> groupIds;
    private List<String> recordingRequestIds;
    private List<String> testCaseIds;
    private Direction direction;

    public MessageSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public MessageSearchCriteria(String organizationId, List<String> messageIds, List<String> groupIds, List<String> recordingRequestIds, List<String> testCaseIds, Direction direction) {
        super(organizationId);
        this.messageIds = messageIds;
        this.groupIds = groupIds;
        this.recordingRequestIds = recordingRequestIds;
        this.testCaseIds = testCaseIds;
        this.direction = direction;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static MessageSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
