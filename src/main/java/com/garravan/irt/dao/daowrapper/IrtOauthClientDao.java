package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.dao.IrtOauthClientMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to irt oauth client data through IrtOauthClientMapper.
 */
@Component
@DaoComponent
public class IrtOauthClientDao extends AbstractDao<IrtOauthClientMapper> {

    public IrtOauthClientDao(IrtOauthClientMapper mapper,
            @Qualifier("batchIrtOauthClientMapper") IrtOauthClientMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<IrtOauthClient> searchByCriteria(IrtOauthClientSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public IrtOauthClient getByClientId(String clientId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByClientId(clientId);
    }

    public void insertWithClientSecret(IrtOauthClient client, String clientSecretHash, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insertWithClientSecret(client, clientSecretHash);
    }

    public int deleteByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteByIdAndOrganizationId(id, organizationId);
    }
}
