package com.garravan.integration.common.factory;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.util.Timeout;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Builds the Apache HttpClient 5 clients (and RestTemplates on top of them) the SAP clients use:
 * pooled connections, connect/response timeouts, the JVM proxy settings and the given TLS
 * strategy (the system default when none is given).
 */
public class HttpClientsFactory {

    private static final int MAX_CONNECTIONS_TOTAL = 200;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 50;

    private final TlsSocketStrategy tlsSocketStrategy;
    private final Timeout connectTimeout;
    private final Timeout responseTimeout;

    public HttpClientsFactory() {
        this(null);
    }

    public HttpClientsFactory(TlsSocketStrategy tlsSocketStrategy) {
        this(tlsSocketStrategy, 30, 600);
    }

    public HttpClientsFactory(TlsSocketStrategy tlsSocketStrategy, int connectTimeoutSeconds, int responseTimeoutSeconds) {
        this.tlsSocketStrategy = tlsSocketStrategy;
        this.connectTimeout = Timeout.of(connectTimeoutSeconds, TimeUnit.SECONDS);
        this.responseTimeout = Timeout.of(responseTimeoutSeconds, TimeUnit.SECONDS);
    }

    public HttpClientBuilder getHttpClientBuilder() {
        return getHttpClientBuilder(tlsSocketStrategy);
    }

    public HttpClientBuilder getHttpClientBuilder(TlsSocketStrategy socketStrategy) {
        TlsSocketStrategy strategy = socketStrategy != null ? socketStrategy : DefaultClientTlsStrategy.createSystemDefault();
        return HttpClients.custom()
            .useSystemProperties()
            .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                .setTlsSocketStrategy(strategy)
                .setMaxConnTotal(MAX_CONNECTIONS_TOTAL)
                .setMaxConnPerRoute(MAX_CONNECTIONS_PER_ROUTE)
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                    .setConnectTimeout(connectTimeout)
                    .setSocketTimeout(responseTimeout)
                    .build())
                .build())
            .setDefaultRequestConfig(RequestConfig.custom().setResponseTimeout(responseTimeout).build());
    }

    public HttpClient createHttpClient() {
        return getHttpClientBuilder().build();
    }

    public HttpClient createHttpClient(TlsSocketStrategy socketStrategy) {
        return getHttpClientBuilder(socketStrategy).build();
    }

    /**
     * A RestTemplate on a new client; with cookies it keeps the session cookies a web UI login
     * sets, without them every request stands alone.
     */
    public RestTemplate createRestTemplate(boolean withCookies) {
        HttpClientBuilder builder = getHttpClientBuilder();
        if (!withCookies) {
            builder.disableCookieManagement();
        }
        return new RestTemplate(new HttpComponentsClientHttpRequestFactory(builder.build()));
    }
}
