package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.model.IrtOauthClient;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for irt oauth client rows; statements in the XML file of the same name.
 */
@Mapper
public interface IrtOauthClientMapper {

    List<IrtOauthClient> searchByCriteria(IrtOauthClientSearchCriteria criteria);
}
