package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.SendMessageRequestSearchCriteria;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.dao.SendMessageRequestMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to send message request data through SendMessageRequestMapper.
 */
@Component
@DaoComponent
public class SendMessageRequestDao extends AbstractDao<SendMessageRequestMapper> {

    public SendMessageRequestDao(SendMessageRequestMapper mapper,
            @Qualifier("batchSendMessageRequestMapper") SendMessageRequestMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<SendMessageRequest> searchByCriteria(SendMessageRequestSearchCriteria criteria) {
        return getMapperWithCurrentContext().searchByCriteria(criteria);
    }

    public List<String> getCollectionsFromSameAgentByIntegrationObjectId(String integrationObjectId) {
        return getMapperWithCurrentContext().getCollectionsFromSameAgentByIntegrationObjectId(integrationObjectId);
    }

    public int insert(SendMessageRequest sendMessageRequest) {
        return getMapperWithCurrentContext().insert(sendMessageRequest);
    }

    public int update(SendMessageRequest sendMessageRequest) {
        return getMapperWithCurrentContext().update(sendMessageRequest);
    }

    public int deleteByIdsAndOrganizationId(List<String> ids, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteByIdsAndOrganizationId(ids, organizationId);
    }
}
