package com.garravan.irt.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for script test case rows; statements in the XML file of the same name.
 */
@Mapper
public interface ScriptTestCaseMapper {

    int deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);
}
