package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageMonitorFilterSearchCriteria;
import com.garravan.irt.common.model.MessageMonitorFilter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for message monitor filter rows; statements in the XML file of the same name.
 */
@Mapper
public interface MessageMonitorFilterMapper {

    int insert(MessageMonitorFilter messageMonitorFilter);

    int update(MessageMonitorFilter messageMonitorFilter);

    int deleteByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<MessageMonitorFilter> searchByCriteria(MessageMonitorFilterSearchCriteria criteria);
}
