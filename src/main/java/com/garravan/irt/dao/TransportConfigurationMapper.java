package com.garravan.irt.dao;

import com.garravan.irt.common.model.transport.TransportConfiguration;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for transport configuration rows; statements in the XML file of the same name.
 */
@Mapper
public interface TransportConfigurationMapper {

    int deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);

    List<TransportConfiguration> getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(String landscapeId, List<String> trackedObjectGroupIds);

    int insert(TransportConfiguration transportConfiguration);

    int update(TransportConfiguration transportConfiguration);

    List<TransportConfiguration> getByLandscapeId(String landscapeId);
}
