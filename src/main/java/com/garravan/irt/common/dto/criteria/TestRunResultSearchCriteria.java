package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of test run results.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TestRunResultSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testRunResultIds;
    private List<String> testRunIds;
    private List<String> expectedMessageIds;
    private String externalMessageId;

    public TestRunResultSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TestRunResultSearchCriteria(String organizationId, List<String> testRunResultIds, List<String> testRunIds, List<String> expectedMessageIds, String externalMessageId) {
        super(organizationId);
        this.testRunResultIds = testRunResultIds;
        this.testRunIds = testRunIds;
        this.expectedMessageIds = expectedMessageIds;
        this.externalMessageId = externalMessageId;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static TestRunResultSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
