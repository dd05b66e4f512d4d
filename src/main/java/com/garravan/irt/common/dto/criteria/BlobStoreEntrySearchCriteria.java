package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of blob store entries by ids and entry type.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class BlobStoreEntrySearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> blobStoreEntryIds;
    private String entryType;

    public BlobStoreEntrySearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public BlobStoreEntrySearchCriteria(String organizationId, List<String> blobStoreEntryIds, String entryType) {
        super(organizationId);
        this.blobStoreEntryIds = blobStoreEntryIds;
        this.entryType = entryType;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static BlobStoreEntrySearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
