package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.dao.AuditEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to audit entries through AuditEntryMapper.
 */
@Component
@DaoComponent
public class AuditEntryDao extends AbstractDao<AuditEntryMapper> {

    public AuditEntryDao(AuditEntryMapper mapper,
            @Qualifier("batchAuditEntryMapper") AuditEntryMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Inserts the entry and then its links to entities, in the current transaction.
     */
    public void insertWithLinks(AuditEntry auditEntry, boolean batchMode) {
        AuditEntryMapper currentMapper = getMapperWithCurrentContext(batchMode);
        currentMapper.insert(auditEntry);
        if (CollectionUtils.isNotEmpty(auditEntry.getEntityToAuditEntryLinks())) {
            performPartialOperation(auditEntry.getEntityToAuditEntryLinks().size(), auditEntry.getEntityToAuditEntryLinks(), currentMapper::insertLinks);
        }
    }
}
