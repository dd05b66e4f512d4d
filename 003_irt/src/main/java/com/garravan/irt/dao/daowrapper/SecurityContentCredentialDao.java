package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.SecurityContentCredentialMapper;
import com.garravan.irt.dao.config.DaoComponent;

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
}
