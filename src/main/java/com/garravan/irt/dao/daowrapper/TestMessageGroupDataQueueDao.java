package com.garravan.irt.dao.daowrapper;

import java.util.List;

import com.garravan.irt.common.model.TestMessageGroupData;
import com.garravan.irt.dao.TestMessageGroupDataQueueMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to the partial test case running queue through TestMessageGroupDataQueueMapper.
 */
@Component
@DaoComponent
public class TestMessageGroupDataQueueDao extends AbstractDao<TestMessageGroupDataQueueMapper> {

    public TestMessageGroupDataQueueDao(TestMessageGroupDataQueueMapper mapper,
            @Qualifier("batchTestMessageGroupDataQueueMapper") TestMessageGroupDataQueueMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int insert(TestMessageGroupData testMessageGroupData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(testMessageGroupData);
    }

    public List<TestMessageGroupData> selectFirstByAgentId(String agentId, int limit, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectFirstByAgentId(agentId, limit);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int deleteByInboundMessageIdsAndOrganizationId(List<String> inboundMessageIds, String organizationId, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(inboundMessageIds,
            ids -> getMapperWithCurrentContext(batchMode).deleteByInboundMessageIdsAndOrganizationId(ids, organizationId));
    }
}
