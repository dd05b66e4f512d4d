package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for blob store entry rows; statements in the XML file of the same name.
 */
@Mapper
public interface BlobStoreEntryMapper {

    List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria criteria);

    List<BlobStoreEntry> searchWithoutPayloadsByCriteria(BlobStoreEntrySearchCriteria criteria);

    BlobStoreEntry getById(String id);

    int deleteByIds(List<String> ids);

    int update(BlobStoreEntry blobStoreEntry);

    int insert(BlobStoreEntry blobStoreEntry);

    BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId);

    int updateOnlyMetadata(BlobStoreEntry metadataEntryWithPayload);

    int deleteUnreferencedEntriesByOrganizationIdAndType(String organizationId, BlobStoreEntryType entryType);
}
