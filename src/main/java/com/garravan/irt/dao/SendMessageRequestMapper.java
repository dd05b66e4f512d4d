package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.SendMessageRequestSearchCriteria;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for send message request rows; statements in the XML file of the same name.
 */
@Mapper
public interface SendMessageRequestMapper {

    List<SendMessageRequest> searchByCriteria(SendMessageRequestSearchCriteria criteria);

    List<String> getCollectionsFromSameAgentByIntegrationObjectId(String integrationObjectId);

    int insert(SendMessageRequest sendMessageRequest);

    int update(SendMessageRequest sendMessageRequest);

    int deleteByIdsAndOrganizationId(List<String> ids, String organizationId);
}
