package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of tags.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TagSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> tagIds;
    private List<String> tagNames;

    public TagSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TagSearchCriteria(String organizationId, List<String> tagIds, List<String> tagNames) {
        super(organizationId);
        this.tagIds = tagIds;
        this.tagNames = tagNames;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static TagSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
