package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of releases by ids.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ReleaseSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> ids;

    public ReleaseSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public ReleaseSearchCriteria(String organizationId, List<String> ids) {
        super(organizationId);
        this.ids = ids;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static ReleaseSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
