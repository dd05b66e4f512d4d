package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.RecordingStatus;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of recording requests.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class RecordingRequestSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> recordingRequestIds;
    private String integrationObjectId;
    private List<String> testingTemplateIds;
    private boolean testRunIdNull;
    private List<RecordingStatus> recordingStatuses;

    public RecordingRequestSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public RecordingRequestSearchCriteria(String organizationId, List<String> recordingRequestIds, String integrationObjectId, List<String> testingTemplateIds, boolean testRunIdNull) {
        super(organizationId);
        this.recordingRequestIds = recordingRequestIds;
        this.integrationObjectId = integrationObjectId;
        this.testingTemplateIds = testingTemplateIds;
        this.testRunIdNull = testRunIdNull;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static RecordingRequestSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
