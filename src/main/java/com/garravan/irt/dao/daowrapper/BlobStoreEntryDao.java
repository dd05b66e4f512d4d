package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to blob store entry data through BlobStoreEntryMapper.
 */
@Component
@DaoComponent
public class BlobStoreEntryDao extends AbstractDao<BlobStoreEntryMapper> {

    public BlobStoreEntryDao(BlobStoreEntryMapper mapper,
            @Qualifier("batchBlobStoreEntryMapper") BlobStoreEntryMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchWithPayloadsByCriteria(criteria);
    }

    public List<BlobStoreEntry> searchWithoutPayloadsByCriteria(BlobStoreEntrySearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchWithoutPayloadsByCriteria(criteria);
    }

    public BlobStoreEntry getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public BlobStoreEntry getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public int update(BlobStoreEntry blobStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(blobStoreEntry);
    }

    public int insert(BlobStoreEntry blobStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(blobStoreEntry);
    }

    public BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public int insert(BlobStoreEntry copiedPayload) {
        return getMapperWithCurrentContext().insert(copiedPayload);
    }

    public int deleteByIds(List<String> ids) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext()::deleteByIds);
    }

    public int update(BlobStoreEntry newPayloadEntry) {
        return getMapperWithCurrentContext().update(newPayloadEntry);
    }

    public BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * The entry of the organization with its payload decompressed (and no longer marked as
     * compressed); null when there is no such entry.
     */
    public BlobStoreEntry getDecompressedEntry(String id, String organizationId) {
        BlobStoreEntry entry = getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
        if (entry != null && entry.isCompressed()) {
            entry.setPayload(entry.getDecompressedPayload());
            entry.setCompressed(false);
        }
        return entry;
    }

    /**
     * Deletes the organization's entries of the type that no tracked object refers to as its
     * payload or internal payload.
     */
    public int deleteUnreferencedEntriesByOrganizationIdAndType(String organizationId, BlobStoreEntryType entryType, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteUnreferencedEntriesByOrganizationIdAndType(organizationId, entryType);
    }
}
