package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of testing template runs.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TestingTemplateRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testingTemplateRunIds;
    private List<String> testingTemplateIds;

    public TestingTemplateRunSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TestingTemplateRunSearchCriteria(String organizationId, List<String> testingTemplateRunIds, List<String> testingTemplateIds) {
        super(organizationId);
        this.testingTemplateRunIds = testingTemplateRunIds;
        this.testingTemplateIds = testingTemplateIds;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static TestingTemplateRunSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
