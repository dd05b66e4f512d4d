package com.garravan.irt.dao;

import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan.ChangeType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for the changes the tool made on SAP systems; statements in the XML file of the
 * same name.
 */
@Mapper
public interface ObjectVersionChangedByGarravanMapper {

    void insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan);

    List<ObjectVersionChangedByGarravan> selectByObject(
        @Param("organizationId") String organizationId,
        @Param("agentId") String agentId,
        @Param("changeType") ChangeType changeType,
        @Param("objectType") TrackedObjectType objectType,
        @Param("objectName") String objectName
    );

    void deleteByIds(@Param("ids") List<String> ids);
}
