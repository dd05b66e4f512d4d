/*
 * MyBatis mapper for iflow documentation records, with most calls taking organizationId and many
 * also an agentId. Finders select by tracked object, by id or by status, with limit capping the
 * rows one call returns. findTrackedObjectsWithoutDocumentation lists tracked objects that have no
 * record yet. completeById stores the two S3 links and the completion time together with the job
 * identifiers. markAsFailedById and markAsFailedByIds store an error message, a failure time and a
 * job id instead.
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

    IflowDocumentation findByTrackedObjectId(String trackedObjectId, String organizationId, String agentId);

    List<IflowDocumentation> findByIds(List<String> ids, String organizationId, String agentId);

    List<IflowDocumentation> findByTrackedObjectIds(
        List<String> trackedObjectIds, String organizationId, String agentId
    );

    List<IflowDocumentation> findByStatus(
        IflowDocumentationStatus status, int limit, String organizationId, String agentId
    );

    List<IflowDocumentation> findByStatuses(
        List<IflowDocumentationStatus> statuses, int limit, String organizationId, String agentId
    );

    List<TrackedObjectShortInfo> findTrackedObjectsWithoutDocumentation(
        int limit, String organizationId, String agentId
    );

    List<FailedDocumentationInfo> findFailedDocumentationInfoPerAgent(String organizationId, String agentId);

    /**
     * Counts records in one status for the given organization and agent.
     */
    int countByStatusPerAgent(IflowDocumentationStatus status, String organizationId, String agentId);

    int insert(IflowDocumentation iflowDocumentation);

    int update(IflowDocumentation iflowDocumentation);

    /**
     * Writes one status and error message for all records sharing the batch id in a single call.
     */
    void updateStatusAndErrorMessageByBatchId(
        String batchId, IflowDocumentationStatus status, String errorMessage, String organizationId, String agentId
    );

    void markAsFailedById(
        String id, String organizationId, String errorMessage, Date failedAt, String jobId, String jobExecutionId
    );

    /**
     * Takes the expected current status next to the ids; the int result is the number of rows
     * changed, which can be below ids.size() when ids are absent or match none.
     */
    int markAsFailedByIds(
        List<String> ids, IflowDocumentationStatus fromStatus, String organizationId,
        Date failedAt, String errorMessage, String jobId
    );

    void completeById(
        String id, String organizationId, String s3DocumentationLink,
        String s3DocumentationMetaInfoLink, Date completedAt,
        String jobId, String jobExecutionId
    );

    void deleteByIds(List<String> ids, String organizationId, String agentId);
}
