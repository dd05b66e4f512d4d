/*
 * Exposes B2B migration item persistence as a Spring DAO bean that forwards each call to a MyBatis
 * mapper chosen by the inherited AbstractDao. The constructor hands the base class a regular
 * mapper, a mapper qualified as the batch one and the session factory. Overloads with a batchMode
 * flag pass it to getMapperWithCurrentContext(batchMode); the others call the no-argument form and
 * leave the choice to the inherited context. Bulk updates and deletes go through an inherited
 * helper that takes the id list and a function from a sub-list to an int.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.dao.B2BMigrationItemMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class B2BMigrationItemDao extends AbstractDao<B2BMigrationItemMapper> {

    public B2BMigrationItemDao(B2BMigrationItemMapper b2bMigrationItemMapper,
                               @Qualifier("batchB2BMigrationItemMapper") B2BMigrationItemMapper batchB2BMigrationItemMapper,
                               SqlSessionFactory sqlSessionFactory) {
        super(b2bMigrationItemMapper, batchB2BMigrationItemMapper, sqlSessionFactory);
    }

    public List<B2BMigrationItem> selectByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByOrganizationId(organizationId);
    }

    public List<B2BMigrationItem> selectByOrganizationId(String organizationId) {
        return getMapperWithCurrentContext().selectByOrganizationId(organizationId);
    }

    public B2BMigrationItem selectById(String id) {
        return getMapperWithCurrentContext().selectById(id);
    }

    public B2BMigrationItem selectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
    }

    public List<B2BMigrationItem> selectByOperationMappingGroupIdAndCpiAgentId(String groupId, String cpiAgentId) {
        return getMapperWithCurrentContext().selectByOperationMappingGroupIdAndCpiAgentId(groupId, cpiAgentId);
    }

    public void insert(B2BMigrationItem b2bMigrationItem) {
        getMapperWithCurrentContext().insert(b2bMigrationItem);
    }

    public void update(B2BMigrationItem b2bMigrationItem, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(b2bMigrationItem);
    }

    public void update(B2BMigrationItem b2bMigrationItem) {
        getMapperWithCurrentContext().update(b2bMigrationItem);
    }

    /**
     * newValue is captured by the lambda, so every sub-list of old agreement group ids is
     * repointed to the same new id. The mapper is looked up inside the lambda, so
     * getMapperWithCurrentContext(batchMode) is called on each invocation.
     */
    public int repointAgreementGroupId(List<String> oldValueBatch, String newValue, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                oldValueBatch,
                subList -> getMapperWithCurrentContext(batchMode).repointAgreementGroupId(subList, newValue)
        );
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // The method reference calls getMapperWithCurrentContext(batchMode) once, before the
        // helper runs, and every sub-list then goes to that same mapper.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int deleteByIds(List<String> ids) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext()::deleteByIds);
    }

    /**
     * The organization id is captured, so each sub-list delete is limited to that organization.
     */
    public int deleteByIdsAndOrganizationId(List<String> ids, String organizationId) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                ids, subList -> getMapperWithCurrentContext().deleteByIdsAndOrganizationId(subList, organizationId)
        );
    }
}
