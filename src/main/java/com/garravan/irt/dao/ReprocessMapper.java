package com.garravan.irt.dao;

import com.garravan.irt.common.model.supporttool.Reprocess;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for reprocess rows; statements in the XML file of the same name.
 */
@Mapper
public interface ReprocessMapper {

    int insert(Reprocess reprocess);
}
