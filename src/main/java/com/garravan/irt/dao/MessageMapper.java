package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.projection.Counter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for message rows; statements in the XML file of the same name.
 */
@Mapper
public interface MessageMapper {

    List<Message> searchByCriteria(MessageSearchCriteria criteria);

    List<Counter> selectInboundCountByTestCaseIds(List<String> testCaseIds);

    List<Counter> selectOutboundCountByTestCaseIds(List<String> testCaseIds);

    List<Counter> selectInboundCountByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectOutboundCountByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectStoredRemotelyCountByRecordingRequestIds(List<String> recordingRequestIds);

    int insert(Message message);

    int update(Message inboundMessage);

    int deleteByIds(List<String> ids);

    Message getByIdAndOrganizationId(String id, String organizationId);

    Message selectById(String id);

    int initializeIflowTechnicalNames(String organizationId);
}
