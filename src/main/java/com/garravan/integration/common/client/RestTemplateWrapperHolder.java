package com.garravan.integration.common.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.web.client.RestTemplate;

/**
 * The cached RestTemplates, by key (agent id and purpose): one cache for those carrying the
 * authentication interceptors, one for plain ones. Deleting a key makes the next request build
 * a new client with the current settings.
 */
public final class RestTemplateWrapperHolder {

    private static final Map<String, RestTemplate> WRAPPERS_WITH_INTERCEPTORS = new ConcurrentHashMap<>();
    private static final Map<String, RestTemplate> WRAPPERS = new ConcurrentHashMap<>();

    private RestTemplateWrapperHolder() {
    }

    public static RestTemplate getOrCreateRestTemplateWrapperSingletonWithInterceptors(String key, Supplier<RestTemplate> factory) {
        return WRAPPERS_WITH_INTERCEPTORS.computeIfAbsent(key, _ -> factory.get());
    }

    public static RestTemplate getOrCreateRestTemplateWrapper(String key, Supplier<RestTemplate> factory) {
        return WRAPPERS.computeIfAbsent(key, _ -> factory.get());
    }

    public static void deleteRestTemplateWrapperSingletonWithInterceptors(String key) {
        WRAPPERS_WITH_INTERCEPTORS.remove(key);
    }

    public static void deleteRestTemplateWrapper(String key) {
        WRAPPERS.remove(key);
    }
}
