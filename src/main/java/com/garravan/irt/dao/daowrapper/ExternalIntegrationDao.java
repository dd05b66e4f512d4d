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

    public int insert(ExternalIntegration externalIntegration, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(externalIntegration);
    }

    public int update(ExternalIntegration externalIntegration, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(externalIntegration);
    }

    public ExternalIntegration getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Deletes the integration of the organization together with its links to alerting rules.
     */
    public int deleteByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        ExternalIntegrationMapper mapper = getMapperWithCurrentContext(batchMode);
        if (mapper.getByIdAndOrganizationId(id, organizationId) == null) {
            return 0;
        }
        mapper.deleteRuleLinksByExternalIntegrationId(id);
        return mapper.deleteByIdAndOrganizationId(id, organizationId);
    }
}
