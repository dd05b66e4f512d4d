package com.garravan.irt.common.dto.criteria;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of test runs.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TestRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testRunIds;
    private List<String> testCaseIds;
    private List<String> testingTemplateRunIds;
    /**
     * Test runs run before this date.
     */
    private Date runDateBefore;

    public TestRunSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TestRunSearchCriteria(String organizationId, List<String> testRunIds, List<String> testCaseIds) {
        super(organizationId);
        this.testRunIds = testRunIds;
        this.testCaseIds = testCaseIds;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static TestRunSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
