package com.garravan.irt.common.dto.criteria;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of comparison settings by the id of their data.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ComparisonSettingsSearchCriteria extends AbstractEntitySearchCriteria {

    private String comparisonSettingsDataId;

    public ComparisonSettingsSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public ComparisonSettingsSearchCriteria(String organizationId, String comparisonSettingsDataId) {
        super(organizationId);
        this.comparisonSettingsDataId = comparisonSettingsDataId;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static ComparisonSettingsSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
