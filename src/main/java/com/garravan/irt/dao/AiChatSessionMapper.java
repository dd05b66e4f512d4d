package com.garravan.irt.dao;

import com.garravan.irt.common.model.chat.AiChatSession;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for ai chat session rows; statements in the XML file of the same name.
 */
@Mapper
public interface AiChatSessionMapper {

    List<String> selectIdsUpdatedBefore(Date updatedBefore, String organizationId, int limit);

    int deleteByIds(List<String> sessionIdsToDelete, String organizationId);

    /**
     * The session with the id, only when it belongs to the user of the organization.
     */
    AiChatSession findByIdAndUsername(String id, String organizationId, String username);

    int insert(AiChatSession aiChatSession);

    int updateLastResponseId(String id, String organizationId, String username, String lastResponseId, Date updatedAt);
}
