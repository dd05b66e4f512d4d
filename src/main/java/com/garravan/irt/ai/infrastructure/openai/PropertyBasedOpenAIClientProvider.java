package com.garravan.irt.ai.infrastructure.openai;

import com.garravan.irt.ai.infrastructure.config.AiProperties;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Hands out {@link OpenAIClient}s configured from the {@code irt.ai.openai} settings: one client
 * per model, shared by all organizations and kept until shutdown.
 */
@Slf4j
@Component
public class PropertyBasedOpenAIClientProvider {

    private final AiProperties aiProperties;
    private final Map<String, OpenAIClient> clientsByModel = new ConcurrentHashMap<>();

    public PropertyBasedOpenAIClientProvider(AiProperties aiProperties) {
        this.aiProperties = aiProperties;
    }

    /**
     * Whether an API key is set, so that clients can be handed out.
     */
    public boolean isConfigured(String organizationId) {
        return StringUtils.isNotBlank(aiProperties.getOpenai().getApiKey());
    }

    /**
     * The client of the chat model.
     *
     * @throws IllegalArgumentException when no API key is configured
     */
    public OpenAIClient getClient(String organizationId) {
        return getClientForModel(organizationId, aiProperties.getOpenai().getChatModel());
    }

    /**
     * The client of the model that serves the given batch type: the documentation model for
     * documentation batches, the embedding model for embedding batches.
     *
     * @throws IllegalArgumentException when no API key is configured
     */
    public OpenAIClient getClient(String organizationId, BatchType batchType) {
        if (batchType == BatchType.DOCUMENTATION_EMBEDDING) {
            return getEmbeddingClient(organizationId);
        }
        return getClientForModel(organizationId, aiProperties.getOpenai().getDocumentationModel());
    }

    /**
     * The client of the embedding model.
     *
     * @throws IllegalArgumentException when no API key is configured
     */
    public OpenAIClient getEmbeddingClient(String organizationId) {
        return getClientForModel(organizationId, aiProperties.getOpenai().getEmbeddingModel());
    }

    private OpenAIClient getClientForModel(String organizationId, String model) {
        AiProperties.OpenAi openAi = aiProperties.getOpenai();
        if (StringUtils.isBlank(openAi.getApiKey())) {
            throw new IllegalArgumentException("OpenAI API key is not configured (irt.ai.openai.api-key)");
        }
        if (StringUtils.isBlank(model)) {
            throw new IllegalArgumentException("OpenAI model is not configured for organizationId=" + organizationId);
        }
        return clientsByModel.computeIfAbsent(model, key -> {
            log.debug("#getClientForModel creating client model={} baseUrl={}", key, openAi.getBaseUrl());
            return new OpenAIClient(openAi.getApiKey(), key, openAi.isUseProxy(), openAi.getBaseUrl());
        });
    }

    @PreDestroy
    public void closeClients() {
        clientsByModel.values().forEach(OpenAIClient::close);
        clientsByModel.clear();
    }
}
