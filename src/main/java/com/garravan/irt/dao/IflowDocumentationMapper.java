/*
 * MyBatis mapper for iflow documentation records and their generation status. Every method except
 * insert and update takes an agentId and an organizationId, so callers must supply both for
 * lookups, status changes and deletes. The status reads also take a limit, and the three failure
 * and completion updates carry a last-updated timestamp.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.FailedDocumentationInfo;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IflowDocumentationMapper {

    IflowDocumentation findByTrackedObjectId(String trackedObjectId, String agentId, String organizationId);

    List<IflowDocumentation> findByIds(List<String> ids, String agentId, String organizationId);

    List<IflowDocumentation> findByTrackedObjectIds(
        List<String> trackedObjectIds, String agentId, String organizationId
    );

    List<IflowDocumentation> findByStatus(
        IflowDocumentationStatus status, int limit, String agentId, String organizationId
    );

    List<IflowDocumentation> findByStatuses(
        List<IflowDocumentationStatus> statuses, int limit, String agentId, String organizationId
    );

    /**
     * Returns short info on tracked objects rather than documentation rows, and takes a limit like
     * the status reads.
     */
    List<TrackedObjectShortInfo> findTrackedObjectsWithoutDocumentation(
        int limit, String agentId, String organizationId
    );

    List<FailedDocumentationInfo> findFailedDocumentationInfoPerAgent(String agentId, String organizationId);

    int countByStatusPerAgent(IflowDocumentationStatus status, String agentId, String organizationId);

    int insert(IflowDocumentation iflowDocumentation);

    int update(IflowDocumentation iflowDocumentation);

    /**
     * Addresses rows by batch id rather than by id and returns void, so no changed-row count
     * reaches the caller.
     */
    void updateStatusAndErrorMessageByBatchId(
        String batchId, IflowDocumentationStatus status, String errorGenerationMsg, String agentId, String organizationId
    );

    void markAsFailedById(
        String id, String batchId, String errorGenerationMsg, Date lastUpdatedAt, String agentId, String organizationId
    );

    /**
     * Bulk form of markAsFailedById that also takes a fromStatus and no batch id, and returns the
     * changed row count where the single-id form returns nothing.
     */
    int markAsFailedByIds(
        List<String> ids, IflowDocumentationStatus fromStatus, String errorGenerationMsg,
        Date lastUpdatedAt, String agentId, String organizationId
    );

    void completeById(
        String id, String batchId, String documentationText,
        String modelName, Date lastUpdatedAt,
        String agentId, String organizationId
    );

    void deleteByIds(List<String> ids, String agentId, String organizationId);
}
