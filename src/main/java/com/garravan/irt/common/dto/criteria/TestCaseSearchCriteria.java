package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of test cases.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TestCaseSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testCaseIds;
    private List<String> agentObjectIds;
    private List<String> agentSystemIds;

    public TestCaseSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TestCaseSearchCriteria(String organizationId, List<String> testCaseIds, List<String> agentObjectIds, List<String> agentSystemIds) {
        super(organizationId);
        this.testCaseIds = testCaseIds;
        this.agentObjectIds = agentObjectIds;
        this.agentSystemIds = agentSystemIds;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static TestCaseSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
