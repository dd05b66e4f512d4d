package com.garravan.irt.dao;

import com.garravan.irt.common.model.TrackedObjectPayload;
import com.garravan.irt.common.model.enumeration.TrackedObjectPayloadType;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for tracked object payload rows; statements in the XML file of the same name.
 */
@Mapper
public interface TrackedObjectPayloadMapper {

    int insert(TrackedObjectPayload trackedObjectPayload);

    TrackedObjectPayload selectByTrackedObjectIdAndPayloadType(String trackedObjectId, TrackedObjectPayloadType payloadType);
}
