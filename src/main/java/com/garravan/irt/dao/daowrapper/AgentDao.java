package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to agent data through AgentMapper.
 */
@Component
@DaoComponent
public class AgentDao extends AbstractDao<AgentMapper> {

    public AgentDao(AgentMapper mapper,
            @Qualifier("batchAgentMapper") AgentMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<Agent> searchByCriteria(AgentSearchCriteria criteria) {
        return getMapperWithCurrentContext().searchByCriteria(criteria);
    }

    public List<Agent> searchByCriteria(AgentSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public Agent getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public Agent getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public Agent getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public Agent getBySystemIdAndOrganizationId(String systemId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getBySystemIdAndOrganizationId(systemId, organizationId);
    }

    public Agent getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public void update(Agent agent, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(agent);
    }

    public Agent getBySystemIdAndOrganizationId(String systemId, String organizationId) {
        return getMapperWithCurrentContext().getBySystemIdAndOrganizationId(systemId, organizationId);
    }

    public void insert(Agent agent, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(agent);
    }

    public void deleteByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).deleteByIdAndOrganizationId(id, organizationId);
    }
}
