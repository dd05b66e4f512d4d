package com.garravan.integration.common.client;

import com.garravan.integration.common.entity.ApiResponseFormat;
import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The HTTP layer every SAP client shares: one cached RestTemplate per request context key with
 * an interceptor that authenticates (basic, or OAuth client credentials against the context's
 * token url), CSRF token handling for modifying requests, and readers for OData v2 JSON answers
 * ({"d": {"results": [...]}}) with their /Date(millis)/ values.
 */
@Slf4j
public abstract class BaseClient {

    protected static final JsonMapper JSON_MAPPER = JsonMapper.builder()
        .disable(tools.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build();
    private static final Pattern ODATA_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d+)?\\)/");
    private static final String CSRF_HEADER = "X-CSRF-Token";

    protected final HttpClientsFactory httpClientsFactory;
    private final CsrfTokenHolder csrfTokenHolder = new CsrfTokenHolder();

    protected BaseClient(HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * GETs path (relative to the API url of the context, or absolute) and hands the body as a
     * String to the parser.
     */
    protected <T> T executeGet(RequestContext requestContext, String path, ApiResponseFormat format, Function<? super String, T> parser) {
        return executeGet(requestContext, path, format, parser, String.class);
    }

    protected <R, T> T executeGet(RequestContext requestContext, String path, ApiResponseFormat format,
                                  Function<? super R, T> parser, Class<R> responseType) {
        ResponseEntity<R> response = execute(requestContext, path, HttpMethod.GET, null, null, format, responseType);
        return parser.apply(response.getBody());
    }

    protected String executeGet(RequestContext requestContext, String path) {
        return execute(requestContext, path, HttpMethod.GET, null, null, ApiResponseFormat.JSON, String.class).getBody();
    }

    protected byte[] executeGetBytes(RequestContext requestContext, String path) {
        return execute(requestContext, path, HttpMethod.GET, null, null, ApiResponseFormat.ANY, byte[].class).getBody();
    }

    protected ResponseEntity<String> executePost(RequestContext requestContext, String path, Object body) {
        return execute(requestContext, path, HttpMethod.POST, body, MediaType.APPLICATION_JSON, ApiResponseFormat.JSON, String.class);
    }

    protected ResponseEntity<String> executePut(RequestContext requestContext, String path, Object body) {
        return execute(requestContext, path, HttpMethod.PUT, body, MediaType.APPLICATION_JSON, ApiResponseFormat.JSON, String.class);
    }

    protected ResponseEntity<String> executeDelete(RequestContext requestContext, String path) {
        return execute(requestContext, path, HttpMethod.DELETE, null, null, ApiResponseFormat.JSON, String.class);
    }

    /**
     * Sends one request. A body that is not a String or byte[] is written as JSON. Modifying
     * requests carry the CSRF token of the context; a 403 asking for one fetches a fresh token
     * and repeats the request once. The url is sent as built: its values are encoded already.
     */
    protected <T> ResponseEntity<T> execute(RequestContext requestContext, String path, HttpMethod method, Object body,
                                            MediaType contentType, ApiResponseFormat format, Class<T> responseType) {
        String url = buildUrl(requestContext, path);
        RestTemplate restTemplate = getRestTemplate(requestContext);
        boolean modifying = method != HttpMethod.GET && method != HttpMethod.HEAD;
        try {
            try {
                return restTemplate.exchange(URI.create(url), method, buildEntity(requestContext, url, body, contentType, format, modifying, false), responseType);
            } catch (HttpClientErrorException ex) {
                if (modifying && ex.getStatusCode() == HttpStatus.FORBIDDEN) {
                    return restTemplate.exchange(URI.create(url), method, buildEntity(requestContext, url, body, contentType, format, true, true), responseType);
                }
                throw ex;
            }
        } catch (RestClientException ex) {
            throw new ClientIntegrationException(String.format("%s %s failed: %s", method, url, ex.getMessage()), ex);
        }
    }

    private HttpEntity<Object> buildEntity(RequestContext requestContext, String url, Object body, MediaType contentType,
                                           ApiResponseFormat format, boolean withCsrfToken, boolean refreshCsrfToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.ACCEPT, format.getMediaType());
        if (contentType != null) {
            headers.setContentType(contentType);
        }
        if (withCsrfToken) {
            headers.set(CSRF_HEADER, getCsrfToken(requestContext, url, refreshCsrfToken));
        }
        Object payload = body == null || body instanceof String || body instanceof byte[] || body instanceof MultiValueMap<?, ?>
            ? body
            : JSON_MAPPER.writeValueAsString(body);
        return new HttpEntity<>(payload, headers);
    }

    private String getCsrfToken(RequestContext requestContext, String url, boolean refresh) {
        String key = getRestTemplateKey(requestContext);
        String token = refresh ? null : csrfTokenHolder.getCsrfToken(key);
        if (token == null) {
            HttpHeaders headers = new HttpHeaders();
            headers.set(CSRF_HEADER, "Fetch");
            ResponseEntity<String> response = getRestTemplate(requestContext)
                .exchange(URI.create(StringUtils.substringBefore(url, "?")), HttpMethod.HEAD, new HttpEntity<>(headers), String.class);
            token = StringUtils.defaultString(response.getHeaders().getFirst(CSRF_HEADER));
            csrfTokenHolder.putCsrfToken(key, token);
        }
        return token;
    }

    protected String buildUrl(RequestContext requestContext, String path) {
        if (StringUtils.startsWithAny(path, "http://", "https://")) {
            return path;
        }
        return requestContext.getApiBaseUrl() + path;
    }

    protected String getRestTemplateKey(RequestContext requestContext) {
        return StringUtils.defaultIfBlank(
            requestContext.getRestTemplateWrapperKey(),
            requestContext.getBaseUrl() + "|" + Objects.toString(requestContext.getUsername(), requestContext.getClientId())
        );
    }

    protected RestTemplate getRestTemplate(RequestContext requestContext) {
        return RestTemplateWrapperHolder.getOrCreateRestTemplateWrapperSingletonWithInterceptors(getRestTemplateKey(requestContext), () -> {
            RestTemplate restTemplate = httpClientsFactory.createRestTemplate(true);
            restTemplate.getInterceptors().add(createAuthInterceptor(requestContext));
            return restTemplate;
        });
    }

    /**
     * Basic authentication with the context's user, or a bearer token fetched with the OAuth
     * client credentials of the context and kept until shortly before it expires.
     */
    protected ClientHttpRequestInterceptor createAuthInterceptor(RequestContext requestContext) {
        if (AuthenticationType.OAUTH.equals(requestContext.getAuthenticationType()) && StringUtils.isNotBlank(requestContext.getOauthUrl())) {
            return new OAuthClientCredentialsInterceptor(requestContext.getOauthUrl(), requestContext.getClientId(), requestContext.getClientSecret());
        }
        String username = StringUtils.defaultIfBlank(requestContext.getUsername(), requestContext.getClientId());
        String password = StringUtils.isNotBlank(requestContext.getUsername()) ? requestContext.getPassword() : requestContext.getClientSecret();
        return (request, body, execution) -> {
            if (username != null) {
                request.getHeaders().setBasicAuth(username, StringUtils.defaultString(password), StandardCharsets.UTF_8);
            }
            return execution.execute(request, body);
        };
    }

    /**
     * Fetches an OAuth access token (client credentials grant) and adds it to every request.
     */
    protected class OAuthClientCredentialsInterceptor implements ClientHttpRequestInterceptor {

        private final String tokenUrl;
        private final String clientId;
        private final String clientSecret;
        private String accessToken;
        private Instant expiresAt = Instant.MIN;

        public OAuthClientCredentialsInterceptor(String tokenUrl, String clientId, String clientSecret) {
            this.tokenUrl = tokenUrl;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }

        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws java.io.IOException {
            request.getHeaders().setBearerAuth(getAccessToken());
            return execution.execute(request, body);
        }

        private synchronized String getAccessToken() {
            if (accessToken == null || Instant.now().isAfter(expiresAt)) {
                HttpHeaders headers = new HttpHeaders();
                headers.setBasicAuth(clientId, StringUtils.defaultString(clientSecret), StandardCharsets.UTF_8);
                headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
                MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
                form.add("grant_type", "client_credentials");
                String url = tokenUrl.contains("/oauth/token") ? tokenUrl : StringUtils.removeEnd(tokenUrl, "/") + "/oauth/token";
                String response = httpClientsFactory.createRestTemplate(false)
                    .postForObject(url, new HttpEntity<>(form, headers), String.class);
                JsonNode token = JSON_MAPPER.readTree(response);
                accessToken = text(token, "access_token");
                if (accessToken == null) {
                    throw new ClientIntegrationException("No access token in the answer of " + url);
                }
                expiresAt = Instant.now().plusSeconds(Math.max(token.path("expires_in").asLong(600) - 60, 0));
            }
            return accessToken;
        }
    }

    /**
     * The result list of an OData v2 (d.results), v4 (value) or plain array answer.
     */
    protected static List<JsonNode> readODataResults(String body) {
        JsonNode root = readJson(body);
        JsonNode results = root.path("d").path("results");
        if (results.isMissingNode()) {
            results = root.has("value") ? root.path("value") : root;
        }
        List<JsonNode> nodes = new ArrayList<>();
        if (results.isArray()) {
            results.forEach(nodes::add);
        }
        return nodes;
    }

    /**
     * The single entity of an OData v2 answer (d), or the root.
     */
    protected static JsonNode readODataEntity(String body) {
        JsonNode root = readJson(body);
        return root.has("d") ? root.path("d") : root;
    }

    protected static <T> List<T> readODataResults(String body, Function<JsonNode, T> mapper) {
        return readODataResults(body).stream().map(mapper).toList();
    }

    protected static JsonNode readJson(String body) {
        try {
            return JSON_MAPPER.readTree(StringUtils.defaultIfBlank(body, "{}"));
        } catch (RuntimeException ex) {
            throw new ClientIntegrationException("Can't read the answer as JSON: " + StringUtils.abbreviate(body, 300), ex);
        }
    }

    /**
     * The text of a field, or null when it is missing or JSON null.
     */
    protected static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isMissingNode() || value.isNull() ? null : value.asString();
    }

    /**
     * An OData /Date(millis)/ value, an ISO instant or epoch millis as Date; null when absent.
     */
    protected static Date date(JsonNode node, String field) {
        String value = text(node, field);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        Matcher matcher = ODATA_DATE.matcher(value);
        if (matcher.matches()) {
            return new Date(Long.parseLong(matcher.group(1)));
        }
        if (StringUtils.isNumeric(value)) {
            return new Date(Long.parseLong(value));
        }
        try {
            return Date.from(Instant.parse(value));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * A value for an OData key or query literal: quotes doubled, then url-encoded.
     */
    protected static String encode(String value) {
        return URLEncoder.encode(StringUtils.defaultString(value).replace("'", "''"), StandardCharsets.UTF_8).replace("+", "%20");
    }

    protected static String base64(byte[] content) {
        return content == null ? null : Base64.getEncoder().encodeToString(content);
    }

    /**
     * The JSON answer (a list, or the list under value/results/d.results) converted item by item
     * to the given type by property name.
     */
    protected static <T> List<T> convertList(String body, Class<T> type) {
        JsonNode root = readJson(body);
        JsonNode items = root.isArray() ? root : root.has("value") ? root.path("value") : root.has("results") ? root.path("results") : null;
        if (items == null) {
            return readODataResults(body).stream().map(node -> JSON_MAPPER.convertValue(node, type)).toList();
        }
        return items.values().stream().map(node -> JSON_MAPPER.convertValue(node, type)).toList();
    }

    protected static <T> T convert(String body, Class<T> type) {
        return StringUtils.isBlank(body) ? null : JSON_MAPPER.convertValue(readODataEntity(body), type);
    }
}
