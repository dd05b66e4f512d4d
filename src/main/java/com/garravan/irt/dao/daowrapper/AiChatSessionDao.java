package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.chat.AiChatSession;
import com.garravan.irt.dao.AiChatSessionMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to ai chat session data through AiChatSessionMapper.
 */
@Component
@DaoComponent
public class AiChatSessionDao extends AbstractDao<AiChatSessionMapper> {

    public AiChatSessionDao(AiChatSessionMapper mapper,
            @Qualifier("batchAiChatSessionMapper") AiChatSessionMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<String> selectIdsUpdatedBefore(Date updatedBefore, String organizationId, int limit) {
        return getMapperWithCurrentContext().selectIdsUpdatedBefore(updatedBefore, organizationId, limit);
    }

    public int deleteByIds(List<String> sessionIdsToDelete, String organizationId) {
        return getMapperWithCurrentContext().deleteByIds(sessionIdsToDelete, organizationId);
    }

    public AiChatSession findByIdAndUsername(String id, String organizationId, String username) {
        return getMapperWithCurrentContext().findByIdAndUsername(id, organizationId, username);
    }

    public int insert(AiChatSession aiChatSession) {
        return getMapperWithCurrentContext().insert(aiChatSession);
    }

    public int updateLastResponseId(String id, String organizationId, String username, String lastResponseId, Date updatedAt) {
        return getMapperWithCurrentContext().updateLastResponseId(id, organizationId, username, lastResponseId, updatedAt);
    }
}
