package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of external configuration store entries by ids and entry type.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ExternalConfigurationStoreEntrySearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> externalConfigurationStoreEntryIds;
    private ExternalConfigurationStoreEntryType entryType;

    public ExternalConfigurationStoreEntrySearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public ExternalConfigurationStoreEntrySearchCriteria(String organizationId, List<String> externalConfigurationStoreEntryIds, ExternalConfigurationStoreEntryType entryType) {
        super(organizationId);
        this.externalConfigurationStoreEntryIds = externalConfigurationStoreEntryIds;
        this.entryType = entryType;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static ExternalConfigurationStoreEntrySearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
