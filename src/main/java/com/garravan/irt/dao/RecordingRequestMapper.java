package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for recording request rows; statements in the XML file of the same name.
 */
@Mapper
public interface RecordingRequestMapper {

    List<String> selectRecordingRequestIdsByAgentObjectIds(List<String> agentObjectIds);

    int insert(RecordingRequest recordingRequest);

    int update(RecordingRequest recordingRequest);

    List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria criteria);

    RecordingRequest getByIdAndOrganizationId(String id, String organizationId);

    int deleteByOrganizationIdAndState(String organizationId, String state);
}
