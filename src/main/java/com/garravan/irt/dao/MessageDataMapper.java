package com.garravan.irt.dao;

import java.util.List;

import com.garravan.irt.common.model.MessageData;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for message data rows; statements in the XML file of the same name.
 */
@Mapper
public interface MessageDataMapper {

    int deleteByIds(List<String> ids);

    int insert(MessageData messageData);

    int update(MessageData messageData);
}
