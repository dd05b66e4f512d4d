package com.garravan.irt.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for message data rows; statements in the XML file of the same name.
 */
@Mapper
public interface MessageDataMapper {

    int deleteByIds(List<String> ids);
}
