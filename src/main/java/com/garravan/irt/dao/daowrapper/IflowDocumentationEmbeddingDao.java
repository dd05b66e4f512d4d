package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.iflowdocumentation.EmbeddingSearchResult;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.IflowDocumentationEmbeddingMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to iflow documentation embedding data through IflowDocumentationEmbeddingMapper.
 */
@Component
@DaoComponent
public class IflowDocumentationEmbeddingDao extends AbstractDao<IflowDocumentationEmbeddingMapper> {

    public IflowDocumentationEmbeddingDao(IflowDocumentationEmbeddingMapper mapper,
            @Qualifier("batchIflowDocumentationEmbeddingMapper") IflowDocumentationEmbeddingMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<Map<String, Object>> findFailedEmbeddingInfoPerAgent(String agentId, String organizationId) {
        return getMapperWithCurrentContext().findFailedEmbeddingInfoPerAgent(agentId, organizationId);
    }

    public boolean isEmbeddingAvailable() {
        return getMapperWithCurrentContext().isEmbeddingAvailable();
    }

    public List<EmbeddingSearchResult> searchTopK(String vectorLiteral, String agentId, String organizationId, int topK) {
        return getMapperWithCurrentContext().searchTopK(vectorLiteral, agentId, organizationId, topK);
    }

    public List<IflowDocumentation> findDocumentationsWithoutEmbedding(int limit, String agentId, String organizationId) {
        return getMapperWithCurrentContext().findDocumentationsWithoutEmbedding(limit, agentId, organizationId);
    }

    public int markInBatchEmbeddingsAsFailedPerAgent(String errorMessage, String agentId, String organizationId) {
        return getMapperWithCurrentContext().markInBatchEmbeddingsAsFailedPerAgent(errorMessage, agentId, organizationId);
    }

    public void upsertCompletedEmbedding(String documentationId, String trackedObjectId, String embeddingVector,
            String embeddingModel, Date updatedAt, String agentId, String organizationId) {
        getMapperWithCurrentContext().upsertCompletedEmbedding(documentationId, trackedObjectId, embeddingVector,
                embeddingModel, updatedAt, agentId, organizationId);
    }

    /**
     * A null or empty list is a no-op.
     */
    public void upsertInBatchEmbeddings(List<String> documentationIds, String batchId, String embeddingModel,
            Date updatedAt, String agentId, String organizationId) {
        if (CollectionUtils.isEmpty(documentationIds)) {
            return;
        }
        performPartialOperation(documentationIds.size(), documentationIds, ids -> getMapperWithCurrentContext()
                .upsertInBatchEmbeddings(ids, batchId, embeddingModel, updatedAt, agentId, organizationId));
    }

    public int completeInBatchEmbedding(String documentationId, String batchId, String embeddingVector,
            String embeddingModel, Date updatedAt, String agentId, String organizationId) {
        return getMapperWithCurrentContext().completeInBatchEmbedding(documentationId, batchId, embeddingVector,
                embeddingModel, updatedAt, agentId, organizationId);
    }

    public int markEmbeddingsAsFailedByBatchId(String batchId, String errorMessage, Date updatedAt,
            String agentId, String organizationId) {
        return getMapperWithCurrentContext().markEmbeddingsAsFailedByBatchId(batchId, errorMessage, updatedAt,
                agentId, organizationId);
    }

    /**
     * A null or empty list is a no-op.
     */
    public void upsertFailedEmbeddings(List<String> documentationIds, String errorMessage, Date updatedAt,
            String agentId, String organizationId) {
        if (CollectionUtils.isEmpty(documentationIds)) {
            return;
        }
        performPartialOperation(documentationIds.size(), documentationIds, ids -> getMapperWithCurrentContext()
                .upsertFailedEmbeddings(ids, errorMessage, updatedAt, agentId, organizationId));
    }
}
