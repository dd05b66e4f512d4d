package com.garravan.irt.ai.application.documentation.embedding;

import com.garravan.irt.ai.domain.documentation.IflowDocumentationRenderer;
import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Application service for computing and storing embedding vectors
 * on iFlow documentation records.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationEmbeddingService {

    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;
    private final IflowDocumentationEmbeddingInlinePersistenceService embeddingPersistenceService;

    /**
     * Returns whether embedding storage is available.
     *
     * @return whether embedding is available
     */
    public boolean isEmbeddingAvailable() {
        log.debug("#isEmbeddingAvailable");
        return iflowDocumentationEmbeddingDao.isEmbeddingAvailable();
    }

    /**
     * Computes an embedding vector for the plain text of the given iFlow
     * documentation record and persists it.
     * <p>
     * Does nothing when:
     * <ul>
     *     <li>{@link #isEmbeddingAvailable()} is false,</li>
     *     <li>the documentation record is null,</li>
     *     <li>the documentation record is not in {@link IflowDocumentationStatus#COMPLETED}
     *         status or its text is blank,</li>
     *     <li>the documentation text has no extractable plain text,</li>
     *     <li>the embedding vector returned by the OpenAI client is null.</li>
     * </ul>
     * The embedding model name is taken from the resolved {@link OpenAIClient}.
     *
     * @param iflowDocumentation iFlow documentation record
     * @param organizationId     organization id
     * @param batchMode          whether the call comes from batch processing (only logged)
     */
    @Transactional
    public void computeAndStoreEmbedding(IflowDocumentation iflowDocumentation, String organizationId, boolean batchMode) {
        log.debug("#embed: documentationId={}, agentId={}, organizationId={}, batchMode={}",
                iflowDocumentation != null ? iflowDocumentation.getId() : null,
                iflowDocumentation != null ? iflowDocumentation.getAgentId() : null,
                organizationId,
                batchMode);

        // This gate runs before the null check, so even a null record triggers the availability
        // query; the debug log above already tolerates null.
        if (!isEmbeddingAvailable()) {
            return;
        }

        if (iflowDocumentation == null) {
            return;
        }

        // Only COMPLETED records with non-blank text are embedded, so partial or failed
        // documentation never gets a vector.
        if (iflowDocumentation.getStatus() != IflowDocumentationStatus.COMPLETED
                || StringUtils.isBlank(iflowDocumentation.getDocumentationText())) {
            log.debug("#computeAndStoreEmbedding: documentation not COMPLETED or empty, skipping. documentationId={}",
                    iflowDocumentation.getId());
            return;
        }

        try {
            // The renderer's output, not the raw documentation text, is what gets embedded; blank
            // output after rendering is skipped rather than sent.
            String plainText = IflowDocumentationRenderer.toPlainText(iflowDocumentation.getDocumentationText());
            if (StringUtils.isBlank(plainText)) {
                log.debug("#computeAndStoreEmbedding: plain text documentation is empty, skipping. documentationId={}",
                        iflowDocumentation.getId());
                return;
            }

            // The client is resolved per organization and batch type, so the model used here
            // matches the one the batch path records.
            OpenAIClient embeddingClient = openAIClientProvider.getClient(organizationId, BatchType.DOCUMENTATION_EMBEDDING);
            float[] embeddingVector = embeddingClient.embed(plainText);
            if (embeddingVector == null) {
                log.debug("#computeAndStoreEmbedding: embedding vector is null, skipping. documentationId={}",
                        iflowDocumentation.getId());
                return;
            }
            // The model id recorded with the embedding is taken from the resolved client.
            String embeddingModel = embeddingClient.getModel();

            embeddingPersistenceService.persistEmbedding(iflowDocumentation, embeddingVector, embeddingModel, organizationId);
        } catch (Exception e) {
            // Every failure, including persistence errors, is rethrown as ApplicationException;
            // callers cannot distinguish a skip from success, only failure from both.
            throw new ApplicationException("Failed to compute embedding for documentationId=" + iflowDocumentation.getId(), e);
        }
    }
}
