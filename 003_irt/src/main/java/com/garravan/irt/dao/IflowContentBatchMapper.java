package com.garravan.irt.dao;

import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;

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
}
