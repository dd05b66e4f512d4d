package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.dao.MigrationTemplateMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to migration template data through MigrationTemplateMapper.
 */
@Component
@DaoComponent
public class MigrationTemplateDao extends AbstractDao<MigrationTemplateMapper> {

    public MigrationTemplateDao(MigrationTemplateMapper mapper,
            @Qualifier("batchMigrationTemplateMapper") MigrationTemplateMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<MigrationTemplate> selectMigrationTemplates(String organizationId) {
        return getMapperWithCurrentContext().selectMigrationTemplates(organizationId);
    }

    public MigrationTemplate selectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
    }

    public int update(MigrationTemplate migrationTemplate, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(migrationTemplate);
    }

    public void insert(MigrationTemplate migrationTemplate, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(migrationTemplate);
    }

    public int deleteByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteByIdAndOrganizationId(id, organizationId);
    }
}
