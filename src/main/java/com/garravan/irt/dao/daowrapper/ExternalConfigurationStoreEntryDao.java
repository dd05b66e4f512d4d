package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to external configuration store entry data through ExternalConfigurationStoreEntryMapper.
 */
@Component
@DaoComponent
public class ExternalConfigurationStoreEntryDao extends AbstractDao<ExternalConfigurationStoreEntryMapper> {

    public ExternalConfigurationStoreEntryDao(ExternalConfigurationStoreEntryMapper mapper,
            @Qualifier("batchExternalConfigurationStoreEntryMapper") ExternalConfigurationStoreEntryMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<ExternalConfigurationStoreEntry> searchByCriteria(ExternalConfigurationStoreEntrySearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public ExternalConfigurationStoreEntry getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public ExternalConfigurationStoreEntry getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public ExternalConfigurationStoreEntry getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public int insert(ExternalConfigurationStoreEntry externalConfigurationStoreEntry) {
        return getMapperWithCurrentContext().insert(externalConfigurationStoreEntry);
    }

    public int insert(ExternalConfigurationStoreEntry externalConfigurationStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(externalConfigurationStoreEntry);
    }

    public int update(ExternalConfigurationStoreEntry externalConfigurationStoreEntry) {
        return getMapperWithCurrentContext().update(externalConfigurationStoreEntry);
    }

    public int update(ExternalConfigurationStoreEntry externalConfigurationStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(externalConfigurationStoreEntry);
    }
}
