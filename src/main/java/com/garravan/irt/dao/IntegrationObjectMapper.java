/*
 * MyBatis mapper for integration objects. It covers lookups by id, searches by criteria or filter
 * objects split into Pro and Hcp variants with matching count queries, and counter aggregates
 * keyed by lists of object ids. Per-agent hash lists sit beside updates that set a deleted flag by
 * agent and hash. Inserts, updates and deletes return row counts, and flush executes statements
 * queued by a batch executor.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.executor.BatchResult;

@Mapper
public interface IntegrationObjectMapper {

    /**
     * Fetches only the owning organization id of one integration object, not the object itself.
     */
    String getOrganizationIdByIntegrationObjectId(String id);

    IntegrationObject selectIntegrationObjectById(String id);

    IntegrationObject selectIntegrationObjectByIdAndOrganizationId(String id, String organizationId);

    List<IntegrationObject> selectWithoutObjectDataByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria);

    List<IntegrationObject> selectProObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria);

    List<IntegrationObject> selectHcpObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria);

    List<IntegrationObject> selectProObjectsByFilter(IntegrationObjectFilter integrationObjectFilter);

    /**
     * Count queries take the same filter as their select counterparts and return a boxed Integer,
     * so callers must allow for null.
     */
    Integer getCountOfProObjectsByFilter(IntegrationObjectFilter integrationObjectFilter);

    List<IntegrationObject> selectHcpObjectsByFilter(IntegrationObjectFilter integrationObjectFilter);

    List<IntegrationObject> selectHcpObjectsByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);

    Integer getCountOfHcpObjectsByFilter(IntegrationObjectFilter integrationObjectFilter);

    List<String> selectIntegrationObjectHashesByAgentId(String agentId);

    List<String> selectDeletedIntegrationObjectHashesByAgentId(String agentId);

    /**
     * Each of these five counter queries takes a list of integration object ids and returns
     * Counter projections instead of full objects.
     */
    List<Counter> selectAgentTestCasesCountOfIntegrationObjects(List<String> ids);

    List<Counter> selectLinkedTestCasesCountOfIntegrationObjects(List<String> ids);

    List<Counter> selectTotalInboundMessagesCountForAgentTestCasesOfIntegrationObjects(List<String> ids);

    List<Counter> selectTotalInboundMessagesCountForLinkedTestCasesOfIntegrationObjects(List<String> ids);

    List<Counter> selectRecordingRequestCountOfIntegrationObjects(List<String> ids);

    List<IntegrationObjectTypeAndCount> getDeletedIntegrationObjectAndCountListByAgentIdAndByHash(String agentId, List<String> hashList);

    List<IntegrationObjectTypeAndCount> getDeletedIntegrationObjectAndCountListByAgentId(String agentId);

    List<PairOfStringAndInteger> getCountOfIntegrationObjectsByAgentIds(List<String> agentIds);

    /**
     * The true and false variants take the same agent, hash list and sync date, so a set of hashes
     * can be flipped either way while stamping the sync time; the int is the affected row count.
     */
    int setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(String agentId, List<String> hashList, Date lastSyncDate);

    int setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(String agentId, List<String> hashList, Date lastSyncDate);

    int setDeletedFlagTrueAndUpdateLastSyncDateByIds(List<String> ids, Date lastSyncDate);

    int insert(IntegrationObject integrationObject);

    int update(IntegrationObject integrationObject);

    int deleteLinkToTestCaseByTestObjectIds(List<String> ids);

    int deleteByIds(List<String> ids);

    @Flush
    List<BatchResult> flush();
}
