package com.garravan.irt.dao;

import java.util.List;

import com.garravan.irt.common.model.TestMessageGroupData;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for the queue of test messages waiting to be sent with partial test case running;
 * statements in the XML file of the same name.
 */
@Mapper
public interface TestMessageGroupDataQueueMapper {

    int insert(TestMessageGroupData testMessageGroupData);

    List<TestMessageGroupData> selectFirstByAgentId(String agentId, int limit);

    int deleteByIds(List<String> ids);

    int deleteByInboundMessageIdsAndOrganizationId(List<String> inboundMessageIds, String organizationId);
}
