package com.garravan.irt.common.utils;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpHeaders;

/**
 * Turns recorded message headers into headers that can be sent again: headers that describe the
 * original connection or transfer, or carry its credentials, are dropped.
 */
public final class HttpHeadersFilterUtils {

    private static final Set<String> EXCLUDED_HEADERS = Set.of(
        "host", "connection", "keep-alive", "proxy-connection", "proxy-authenticate", "proxy-authorization",
        "te", "trailer", "transfer-encoding", "upgrade", "content-length", "expect",
        "authorization", "cookie", "set-cookie", "x-csrf-token", "accept-encoding"
    );

    private HttpHeadersFilterUtils() {
    }

    /**
     * Keeps every header with a name that is not excluded (case-insensitive) and not null.
     */
    public static HttpHeaders filterHeaders(Map<String, String> headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        if (headers == null) {
            return httpHeaders;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            String name = header.getKey();
            if (name != null && header.getValue() != null && !EXCLUDED_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                httpHeaders.add(name, header.getValue());
            }
        }
        return httpHeaders;
    }
}
