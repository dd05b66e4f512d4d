package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to message data through MessageMapper.
 */
@Component
@DaoComponent
public class MessageDao extends AbstractDao<MessageMapper> {

    public MessageDao(MessageMapper mapper,
            @Qualifier("batchMessageMapper") MessageMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<Message> searchByCriteria(MessageSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public List<Counter> selectInboundCountByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(testCaseIds, getMapperWithCurrentContext(batchMode)::selectInboundCountByTestCaseIds);
    }

    public List<Counter> selectOutboundCountByTestCaseIds(List<String> testCaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(testCaseIds, getMapperWithCurrentContext(batchMode)::selectOutboundCountByTestCaseIds);
    }

    public List<Counter> selectInboundCountByRecordingRequestIds(List<String> recordingRequestIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(recordingRequestIds, getMapperWithCurrentContext(batchMode)::selectInboundCountByRecordingRequestIds);
    }

    public List<Counter> selectOutboundCountByRecordingRequestIds(List<String> recordingRequestIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(recordingRequestIds, getMapperWithCurrentContext(batchMode)::selectOutboundCountByRecordingRequestIds);
    }

    public List<Counter> selectStoredRemotelyCountByRecordingRequestIds(List<String> recordingRequestIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(recordingRequestIds, getMapperWithCurrentContext(batchMode)::selectStoredRemotelyCountByRecordingRequestIds);
    }

    public int insert(Message message) {
        return getMapperWithCurrentContext().insert(message);
    }

    public int update(Message inboundMessage) {
        return getMapperWithCurrentContext().update(inboundMessage);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public List<Message> searchByCriteria(MessageSearchCriteria criteria) {
        return getMapperWithCurrentContext().searchByCriteria(criteria);
    }

    public int update(Message targetMessage, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(targetMessage);
    }

    public Message getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Sets the technical name of the integration flow in the additional data of the organization's
     * messages that lack it, from the integration object their test case or recording request was
     * made on; returns the count of messages changed.
     */
    public int initializeIflowTechnicalNames(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).initializeIflowTechnicalNames(organizationId);
    }

    public Message selectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public Message selectByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }
}
