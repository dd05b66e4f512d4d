package com.garravan.irt.dao.daowrapper;

import java.util.List;

import com.garravan.irt.dao.SecurityContentCredentialMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.common.model.SecurityContentCredential;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to security content credential data through SecurityContentCredentialMapper.
 */
@Component
@DaoComponent
public class SecurityContentCredentialDao extends AbstractDao<SecurityContentCredentialMapper> {

    public SecurityContentCredentialDao(SecurityContentCredentialMapper mapper,
            @Qualifier("batchSecurityContentCredentialMapper") SecurityContentCredentialMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public SecurityContentCredential selectByTrackedObjectId(String trackedObjectId) {
        return getMapperWithCurrentContext().selectByTrackedObjectId(trackedObjectId);
    }

    public List<SecurityContentCredential> selectByTrackedObjectIds(List<String> trackedObjectIds) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(trackedObjectIds, getMapperWithCurrentContext()::selectByTrackedObjectIds);
    }
}
