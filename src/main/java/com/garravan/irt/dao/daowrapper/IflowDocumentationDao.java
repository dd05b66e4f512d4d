/*
 * Persists iflow documentation records through a MyBatis mapper chosen by the inherited
 * AbstractDao. Each query and update is scoped by agent id and organization id. Reads fetch
 * records by ids, by tracked object ids or by status with a row limit, and list tracked objects
 * that have no documentation yet. Writes change status for a whole batch or a single record, store
 * generated text on completion and record failure messages. The methods that take id lists check
 * for null or empty input first and never reach the mapper with an empty list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.FailedDocumentationInfo;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.IflowDocumentationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered both as a Spring component and with the DaoComponent marker annotation.
 */
@Component
@DaoComponent
public class IflowDocumentationDao extends AbstractDao<IflowDocumentationMapper> {

    public IflowDocumentationDao(IflowDocumentationMapper iflowDocumentationMapper,
                                 @Qualifier("batchIflowDocumentationMapper") IflowDocumentationMapper batchIflowDocumentationMapper,
                                 SqlSessionFactory sqlSessionFactory) {
        super(iflowDocumentationMapper, batchIflowDocumentationMapper, sqlSessionFactory);
    }

    /**
     * Null or empty ids give List.of(), which is immutable, so a caller that adds to the result
     * gets UnsupportedOperationException.
     */
    public List<IflowDocumentation> findByIds(List<String> ids, String agentId, String organizationId) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        return getMapperWithCurrentContext().findByIds(ids, agentId, organizationId);
    }

    public List<IflowDocumentation> findByTrackedObjectIds(List<String> trackedObjectIds, String agentId, String organizationId) {
        // CollectionUtils.isEmpty is true for both null and an empty list, the same two cases
        // checked by hand in findByIds.
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            return List.of();
        }
        return getMapperWithCurrentContext().findByTrackedObjectIds(trackedObjectIds, agentId, organizationId);
    }

    /**
     * The limit goes to the mapper unchanged; this class does not check it for zero or negative
     * values.
     */
    public List<IflowDocumentation> findByStatus(IflowDocumentationStatus status, int limit, String agentId, String organizationId) {
        return getMapperWithCurrentContext().findByStatus(status, limit, agentId, organizationId);
    }

    /**
     * Unlike the id-based finders, an empty statuses list is not caught here and goes to the
     * mapper as is.
     */
    public List<IflowDocumentation> findByStatuses(List<IflowDocumentationStatus> statuses, int limit, String agentId, String organizationId) {
        return getMapperWithCurrentContext().findByStatuses(statuses, limit, agentId, organizationId);
    }

    public List<TrackedObjectShortInfo> findTrackedObjectsWithoutDocumentation(int limit, String agentId, String organizationId) {
        return getMapperWithCurrentContext().findTrackedObjectsWithoutDocumentation(limit, agentId, organizationId);
    }

    public IflowDocumentation findByTrackedObjectId(String trackedObjectId, String agentId, String organizationId) {
        return getMapperWithCurrentContext().findByTrackedObjectId(trackedObjectId, agentId, organizationId);
    }

    /**
     * Keyed by batch id, so every record of that batch for the agent and organization receives the
     * same status and error text.
     */
    public void updateStatusAndErrorMessageByBatchId(String batchId, IflowDocumentationStatus status, String errorGenerationMsg, String agentId, String organizationId) {
        getMapperWithCurrentContext().updateStatusAndErrorMessageByBatchId(batchId, status, errorGenerationMsg, agentId, organizationId);
    }

    /**
     * The caller provides lastUpdatedAt instead of this class taking the current time, so records
     * updated together can share a single timestamp.
     */
    public void markAsFailedById(String id, String batchId, String errorGenerationMsg, Date lastUpdatedAt, String agentId, String organizationId) {
        getMapperWithCurrentContext().markAsFailedById(id, batchId, errorGenerationMsg, lastUpdatedAt, agentId, organizationId);
    }

    /**
     * An empty or null list returns 0 without a query; otherwise the mapper's count is returned.
     * currentStatus is passed so the mapped statement can restrict which rows are changed.
     */
    public int markAsFailedByIds(List<String> ids, IflowDocumentationStatus currentStatus, String errorGenerationMsg, Date lastUpdatedAt, String agentId, String organizationId) {
        if (CollectionUtils.isEmpty(ids)) {
            return 0;
        }
        return getMapperWithCurrentContext().markAsFailedByIds(ids, currentStatus, errorGenerationMsg, lastUpdatedAt, agentId, organizationId);
    }

    /**
     * Stores the generated text and the model name together with the batch id and the timestamp
     * supplied by the caller.
     */
    public void completeById(String id, String batchId, String documentationText, String modelName, Date lastUpdatedAt, String agentId, String organizationId) {
        getMapperWithCurrentContext().completeById(id, batchId, documentationText, modelName, lastUpdatedAt, agentId, organizationId);
    }

    /**
     * Failure details are collected for a single agent within one organization.
     */
    public List<FailedDocumentationInfo> findFailedDocumentationInfoPerAgent(String agentId, String organizationId) {
        return getMapperWithCurrentContext().findFailedDocumentationInfoPerAgent(agentId, organizationId);
    }

    public int countByStatusPerAgent(IflowDocumentationStatus status, String agentId, String organizationId) {
        return getMapperWithCurrentContext().countByStatusPerAgent(status, agentId, organizationId);
    }

    public int insert(IflowDocumentation iflowDocumentation) {
        return getMapperWithCurrentContext().insert(iflowDocumentation);
    }

    public int update(IflowDocumentation iflowDocumentation) {
        return getMapperWithCurrentContext().update(iflowDocumentation);
    }

    /**
     * Returns without any statement on null or empty ids and reports no count, so the caller
     * cannot tell a skipped call from a delete that matched nothing.
     */
    public void deleteByIds(List<String> ids, String agentId, String organizationId) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        getMapperWithCurrentContext().deleteByIds(ids, agentId, organizationId);
    }
}
