package com.garravan.integration.common.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CSRF tokens fetched from SAP systems, by the key of the HTTP client that fetched them. The
 * store is shared by every instance, so evicting a key anywhere makes the next modifying request
 * fetch a fresh token.
 */
public class CsrfTokenHolder {

    private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

    public String getCsrfToken(String key) {
        return CSRF_TOKENS.get(key);
    }

    public void putCsrfToken(String key, String csrfToken) {
        CSRF_TOKENS.put(key, csrfToken);
    }

    public void deleteCsrfToken(String key) {
        CSRF_TOKENS.remove(key);
    }
}
