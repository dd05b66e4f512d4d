package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatchStatus;
import com.garravan.irt.dao.IflowContentBatchMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to iflow content batch data through IflowContentBatchMapper.
 */
@Component
@DaoComponent
public class IflowContentBatchDao extends AbstractDao<IflowContentBatchMapper> {

    public IflowContentBatchDao(IflowContentBatchMapper mapper,
            @Qualifier("batchIflowContentBatchMapper") IflowContentBatchMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<IflowContentBatch> findActiveBatchesForAgent(String agentId, String organizationId) {
        return getMapperWithCurrentContext().findActiveBatchesForAgent(agentId, organizationId);
    }

    public int deleteByIds(List<String> reclaimedBatchIds, String agentId, String organizationId) {
        return getMapperWithCurrentContext().deleteByIds(reclaimedBatchIds, agentId, organizationId);
    }

    public int update(IflowContentBatch iflowContentBatch) {
        return getMapperWithCurrentContext().update(iflowContentBatch);
    }

    public int insert(IflowContentBatch iflowContentBatch) {
        return getMapperWithCurrentContext().insert(iflowContentBatch);
    }

    public List<IflowContentBatch> findActiveBatchesForAgentByType(String agentId, String organizationId, BatchType batchType) {
        return getMapperWithCurrentContext().findActiveBatchesForAgentByType(agentId, organizationId, batchType);
    }

    public List<IflowContentBatch> findCompletedBatchesOlderThan(Date createdBefore, IflowContentBatchStatus status,
            String agentId, String organizationId) {
        return getMapperWithCurrentContext().findCompletedBatchesOlderThan(createdBefore, status, agentId, organizationId);
    }

    public List<IflowContentBatch> findBatchesOlderThanByStatuses(Date createdBefore, List<IflowContentBatchStatus> statuses,
            String agentId, String organizationId) {
        return getMapperWithCurrentContext().findBatchesOlderThanByStatuses(createdBefore, statuses, agentId, organizationId);
    }
}
