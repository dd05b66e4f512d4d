package com.garravan.irt.service.openai;

/**
 * Drops the cached OpenAI client of an organization after its OpenAI settings changed, so the
 * next client is built from the saved values. Optional: without a client cache there is no bean.
 */
public interface OpenAiClientCacheEvictor {

    void evictClient(String organizationId);
}
