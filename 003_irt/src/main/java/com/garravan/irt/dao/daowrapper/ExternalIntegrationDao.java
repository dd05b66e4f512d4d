package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.dao.ExternalIntegrationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to the external integrations (ticketing, messaging ...) alerts are sent to.
 */
@Component
@DaoComponent
public class ExternalIntegrationDao extends AbstractDao<ExternalIntegrationMapper> {

    public ExternalIntegrationDao(ExternalIntegrationMapper mapper,
            @Qualifier("batchExternalIntegrationMapper") ExternalIntegrationMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public List<ExternalIntegration> getByRuleId(String ruleId, boolean withCredentials, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByRuleId(ruleId, withCredentials);
    }
}
