package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for landscape rows; statements in the XML file of the same name.
 */
@Mapper
public interface LandscapeMapper {

    List<Landscape> getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(String agentId, String organizationId);

    List<Landscape> searchByCriteria(LandscapeSearchCriteria criteria);

    Landscape getByIdAndOrganizationId(String id, String organizationId);

    int update(Landscape landscape);

    List<Landscape> getSuccessorsByLandscapeIdAndOrganizationId(String landscapeId, String organizationId);

    List<Landscape> getPredecessorsByLandscapeIdAndOrganizationId(String landscapeId, String organizationId);

    int insert(Landscape landscape);

    int insertLandscapeItem(LandscapeItem landscapeItem);

    int deleteLandscapeItemsByLandscapeId(String landscapeId);

    int deleteByIdAndOrganizationId(String id, String organizationId);
}
