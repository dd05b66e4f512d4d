package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of testing templates; scheduled keeps only the scheduled ones,
 * title only the ones of exactly that title.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TestingTemplateSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testingTemplateIds;
    private boolean scheduled;
    private String title;

    public TestingTemplateSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TestingTemplateSearchCriteria(String organizationId, List<String> testingTemplateIds, boolean scheduled, String title) {
        super(organizationId);
        this.testingTemplateIds = testingTemplateIds;
        this.scheduled = scheduled;
        this.title = title;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static TestingTemplateSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
