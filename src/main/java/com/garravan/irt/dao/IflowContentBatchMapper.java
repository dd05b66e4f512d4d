package com.garravan.irt.dao;

import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatchStatus;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for iflow content batch rows; statements in the XML file of the same name.
 */
@Mapper
public interface IflowContentBatchMapper {

    List<IflowContentBatch> findActiveBatchesForAgent(String agentId, String organizationId);

    int deleteByIds(List<String> reclaimedBatchIds, String agentId, String organizationId);

    /**
     * Writes the batch's status, output and error file ids, error message and update time.
     */
    int update(IflowContentBatch iflowContentBatch);

    int insert(IflowContentBatch iflowContentBatch);

    /**
     * The agent's IN_PROGRESS batches of the given type.
     */
    List<IflowContentBatch> findActiveBatchesForAgentByType(String agentId, String organizationId, BatchType batchType);

    /**
     * The agent's batches in the given status created before the date.
     */
    List<IflowContentBatch> findCompletedBatchesOlderThan(Date createdBefore, IflowContentBatchStatus status,
            String agentId, String organizationId);

    /**
     * The agent's batches in any of the statuses created before the date.
     */
    List<IflowContentBatch> findBatchesOlderThanByStatuses(Date createdBefore, List<IflowContentBatchStatus> statuses,
            String agentId, String organizationId);
}
