package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.TrackedObjectPayload;
import com.garravan.irt.dao.TrackedObjectPayloadMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.common.model.enumeration.TrackedObjectPayloadType;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to tracked object payload data through TrackedObjectPayloadMapper.
 */
@Component
@DaoComponent
public class TrackedObjectPayloadDao extends AbstractDao<TrackedObjectPayloadMapper> {

    public TrackedObjectPayloadDao(TrackedObjectPayloadMapper mapper,
            @Qualifier("batchTrackedObjectPayloadMapper") TrackedObjectPayloadMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int insert(TrackedObjectPayload trackedObjectPayload, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(trackedObjectPayload);
    }

    public TrackedObjectPayload selectByTrackedObjectIdAndPayloadType(String trackedObjectId, TrackedObjectPayloadType payloadType, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByTrackedObjectIdAndPayloadType(trackedObjectId, payloadType);
    }
}
