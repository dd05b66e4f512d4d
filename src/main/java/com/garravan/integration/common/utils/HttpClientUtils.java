package com.garravan.integration.common.utils;

import java.io.Closeable;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.HttpClient;

/**
 * Helpers around Apache HttpClient 5 clients.
 */
@Slf4j
public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    /**
     * Closes the client if it can be closed; a failure is logged, never thrown.
     */
    public static void closeQuietly(HttpClient httpClient) {
        if (httpClient instanceof Closeable closeable) {
            try {
                closeable.close();
            } catch (IOException ex) {
                log.debug("Can't close http client: {}", ex.getMessage());
            }
        }
    }
}
