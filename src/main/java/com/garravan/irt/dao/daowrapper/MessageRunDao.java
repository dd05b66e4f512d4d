package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.dao.MessageRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to message run data through MessageRunMapper.
 */
@Component
@DaoComponent
public class MessageRunDao extends AbstractDao<MessageRunMapper> {

    public MessageRunDao(MessageRunMapper mapper,
            @Qualifier("batchMessageRunMapper") MessageRunMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int insert(MessageRun messageRun, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(messageRun);
    }

    /**
     * Creates the message runs, not sent yet, of the inbound messages of the test run's test case.
     */
    public int insertForInboundMessagesOfTestRun(String testRunId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertForInboundMessagesOfTestRun(testRunId);
    }

    public MessageRun selectByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId);
    }

    public int update(MessageRun messageRun, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(messageRun);
    }

    public List<MessageRun> searchByCriteria(MessageRunSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public int deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(List<String> messageRunIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(messageRunIds, getMapperWithCurrentContext(batchMode)::deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(List<String> testRunResultIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testRunResultIds, getMapperWithCurrentContext(batchMode)::deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds);
    }

    public int addLinkBetweenMessageRunAndTestRunResult(String messageRunId, String testRunResultId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkBetweenMessageRunAndTestRunResult(messageRunId, testRunResultId);
    }
}
