package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Credential;
import com.garravan.irt.dao.CredentialMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to credential data through CredentialMapper.
 */
@Component
@DaoComponent
public class CredentialDao extends AbstractDao<CredentialMapper> {

    public CredentialDao(CredentialMapper mapper,
            @Qualifier("batchCredentialMapper") CredentialMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Credential selectById(String id) {
        return getMapperWithCurrentContext().selectById(id);
    }

    public int insert(Credential credential) {
        return getMapperWithCurrentContext().insert(credential);
    }

    public int update(Credential credential) {
        return getMapperWithCurrentContext().update(credential);
    }
}
