package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan.ChangeType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.ObjectVersionChangedByGarravanMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to object version changed by garravan data through ObjectVersionChangedByGarravanMapper.
 */
@Component
@DaoComponent
public class ObjectVersionChangedByGarravanDao extends AbstractDao<ObjectVersionChangedByGarravanMapper> {

    public ObjectVersionChangedByGarravanDao(ObjectVersionChangedByGarravanMapper mapper,
            @Qualifier("batchObjectVersionChangedByGarravanMapper") ObjectVersionChangedByGarravanMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public void insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan) {
        getMapperWithCurrentContext(false).insert(objectVersionChangedByGarravan);
    }

    public List<ObjectVersionChangedByGarravan> selectByObject(String organizationId, String agentId, ChangeType changeType,
                                                             TrackedObjectType objectType, String objectName, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByObject(organizationId, agentId, changeType, objectType, objectName);
    }

    public void deleteByIds(List<String> ids, boolean batchMode) {
        if (!ids.isEmpty()) {
            getMapperWithCurrentContext(batchMode).deleteByIds(ids);
        }
    }
}
