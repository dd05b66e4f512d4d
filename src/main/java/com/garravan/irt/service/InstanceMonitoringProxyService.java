/*
 * Forwards incoming HTTP requests to a monitoring agent on localhost at a configurable port and
 * relays its answer. The constructor builds a RestTemplate whose error handler reports no errors,
 * so agent 4xx and 5xx statuses come back as responses instead of exceptions. proxyRequest copies
 * the request headers, sends the body with the same method, path and query, and rewrites matching
 * script files when the logon mode is not BTP_MODE. Response headers are copied back except
 * transfer-encoding, and also content-length once the body has been rewritten.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.config.LogonMode;
import com.garravan.irt.rest.dto.AppConfigDto;
import com.garravan.irt.service.configuration.AppConfigService;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class InstanceMonitoringProxyService {

    /**
     * Inserted just before the response interceptor text, so it becomes a sibling property in the
     * same object literal; the trailing comma keeps that literal valid.
     */
    private static final String REQUEST_INTERCEPTOR = "request:function(config){const token=localStorage.getItem('IRT-AUTH-TOKEN');if(token){config.headers['Authorization']='Bearer '+token;}return config;},";
    /**
     * Anchor text in the served script; if it is absent, the request interceptor is not inserted.
     */
    private static final String RESPONSE_INTERCEPTOR_BEGIN_0_14_0 = "response:function(e){var i,t=e.headers(\"Glowroot-Layout-Version\")";
    /**
     * Anchor for the jQuery setup, which is inserted in front of it so that it runs before this
     * statement.
     */
    private static final String FIRST_STATEMENT_IN_RUN_FUNCTION = "e.onSuccess({},function(){i.$broadcast(\"gtStateChangeSuccess\")})";
    private static final String GLOBAL_AJAX_CONFIG_TO_ADD_BEARER_TOKEN = "$.ajaxSetup({beforeSend:function(xhr){const token=localStorage.getItem('IRT-AUTH-TOKEN');if(token){xhr.setRequestHeader('Authorization','Bearer '+token);}}});";
    /**
     * String.matches needs the whole URI to match, e.g. "/scripts/scripts.1a2b.js" matches while
     * "/scripts/vendor.js" does not.
     */
    private static final String SCRIPTS_REGEX = ".*?/scripts/scripts.*?\\.js";

    private final RestTemplate restTemplate;
    private final boolean addRequestInterceptor;
    private final int instanceMonitoringPort;

    public InstanceMonitoringProxyService(AppConfigService appConfigService,
                                          TlsSocketStrategy tlsSocketStrategy,
                                          @Value("${irt.config.instance-monitoring.port:4000}") int instanceMonitoringPort) {
        HttpClientsFactory httpClientsFactory = new HttpClientsFactory();
        HttpClient httpClient = httpClientsFactory
            .getHttpClientBuilder(tlsSocketStrategy)
            .setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36")
            .build();
        this.restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
        // Returning false means exchange never throws for a status code, so the agent's status
        // reaches the caller unchanged; connection failures still throw.
        this.restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                return false;
            }
        });
        this.instanceMonitoringPort = instanceMonitoringPort;
        AppConfigDto featuresState = appConfigService.getFeaturesState();
        // Read once at construction, so a later change to the logon mode is not seen by this bean.
        this.addRequestInterceptor = featuresState.getLogonMode() != LogonMode.BTP_MODE;
    }

    public ResponseEntity<byte[]> proxyRequest(HttpServletRequest request, byte[] body) {
        // build(true) treats the path and query as already encoded, so "%20" stays "%20" instead
        // of becoming "%2520"; a null query string adds no query.
        URI uri = UriComponentsBuilder.fromUriString(String.format("http://localhost:%d", instanceMonitoringPort))
            .path(request.getRequestURI())
            .query(request.getQueryString())
            .build(true)
            .toUri();

        // Every incoming header, Authorization included, is forwarded to the agent.
        HttpEntity<byte[]> entity = new HttpEntity<>(body, copyHeaders(request));

        ResponseEntity<byte[]> agentResponse = restTemplate.exchange(
            uri,
            HttpMethod.valueOf(request.getMethod()),
            entity,
            byte[].class
        );

        byte[] responseBody = agentResponse.getBody();
        // Mutable set because content-length may be added below; entries are lowercase because
        // lookups lowercase the header name.
        Set<String> headersToIgnore = SetUtils.hashSet("transfer-encoding");

        // Patch the monitoring UI scripts so that its requests carry the bearer token from local storage
        if (addRequestInterceptor && responseBody != null && request.getRequestURI().matches(SCRIPTS_REGEX)) {
            String responseBodyAsString = new String(responseBody, StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder(responseBodyAsString);
            int responseInterceptorIndex = sb.indexOf(RESPONSE_INTERCEPTOR_BEGIN_0_14_0);
            if (responseInterceptorIndex != -1) {
                sb.insert(responseInterceptorIndex, REQUEST_INTERCEPTOR);
            }
            // Searched after the first insertion, so the index accounts for the text already
            // added.
            int indexOfFirstStatementInRunFunction = sb.indexOf(FIRST_STATEMENT_IN_RUN_FUNCTION);
            if (indexOfFirstStatementInRunFunction != -1) {
                sb.insert(indexOfFirstStatementInRunFunction, GLOBAL_AJAX_CONFIG_TO_ADD_BEARER_TOKEN);
            }
            // Text is decoded and re-encoded as UTF-8. The body length can change here, so the
            // Content-Length from the agent response is not forwarded.
            responseBody = sb.toString().getBytes(StandardCharsets.UTF_8);
            headersToIgnore.add("content-length");
        }

        return ResponseEntity
            .status(agentResponse.getStatusCode())
            .headers(copyHeaders(agentResponse, headersToIgnore))
            .body(responseBody);
    }

    private HttpHeaders copyHeaders(HttpServletRequest request) {
        HttpHeaders headers = new HttpHeaders();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            // getHeader returns only the first value, and set replaces earlier ones, so a header
            // sent with several values reaches the agent with just one.
            headers.set(headerName, request.getHeader(headerName));
        }
        return headers;
    }

    private HttpHeaders copyHeaders(ResponseEntity<byte[]> agentResponse, Set<String> headersToIgnore) {
        HttpHeaders responseHeaders = new HttpHeaders();
        for (String headerName : agentResponse.getHeaders().headerNames()) {
            // Lowercasing makes the ignore check case-insensitive, e.g. "Content-Length" is
            // skipped too.
            if (!headersToIgnore.contains(headerName.toLowerCase(Locale.ROOT))) {
                // A null value list is treated as empty; add keeps every value of a multi-valued
                // header.
                ListUtils.defaultIfNull(
                    agentResponse.getHeaders().get(headerName),
                    new ArrayList<>()
                ).forEach(value -> responseHeaders.add(headerName, value));
            }
        }
        return responseHeaders;
    }
}
