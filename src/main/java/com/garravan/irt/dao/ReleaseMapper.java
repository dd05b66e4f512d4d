package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.model.Release;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for release rows; statements in the XML file of the same name.
 */
@Mapper
public interface ReleaseMapper {

    List<Release> searchByCriteria(ReleaseSearchCriteria criteria);

    Release getByIdAndOrganizationId(String id, String organizationId);
}
