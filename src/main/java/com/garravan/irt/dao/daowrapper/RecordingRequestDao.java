package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to recording request data through RecordingRequestMapper.
 */
@Component
@DaoComponent
public class RecordingRequestDao extends AbstractDao<RecordingRequestMapper> {

    public RecordingRequestDao(RecordingRequestMapper mapper,
            @Qualifier("batchRecordingRequestMapper") RecordingRequestMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public RecordingRequest getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public int insert(RecordingRequest recordingRequest, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(recordingRequest);
    }

    public int update(RecordingRequest recordingRequest, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(recordingRequest);
    }

    /**
     * Deletes the organization's recording requests stored in the state; the state is given as
     * stored, so that states no longer in the model can be named.
     */
    public int deleteByOrganizationIdAndState(String organizationId, String state, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteByOrganizationIdAndState(organizationId, state);
    }
}
