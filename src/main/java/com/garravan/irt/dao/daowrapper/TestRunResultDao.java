package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to test run result data through TestRunResultMapper.
 */
@Component
@DaoComponent
public class TestRunResultDao extends AbstractDao<TestRunResultMapper> {

    public TestRunResultDao(TestRunResultMapper mapper,
            @Qualifier("batchTestRunResultMapper") TestRunResultMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<TestRunResult> searchByCriteria(TestRunResultSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public int insert(TestRunResult testRunResult, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(testRunResult);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    /**
     * Links each unexpected result of the organization's test runs that has no message run yet to
     * the message run of its test run with the same external message id.
     */
    public int linkUnexpectedTestRunResultsToMessageRuns(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).linkUnexpectedTestRunResultsToMessageRuns(organizationId);
    }
}
