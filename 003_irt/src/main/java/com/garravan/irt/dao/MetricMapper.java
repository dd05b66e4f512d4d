package com.garravan.irt.dao;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for metric rows; statements in the XML file of the same name.
 */
@Mapper
public interface MetricMapper {
}
