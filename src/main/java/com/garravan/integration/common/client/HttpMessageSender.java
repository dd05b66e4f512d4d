package com.garravan.integration.common.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.entity.message_sender.MessageSendingAdditionalProperties;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Sends messages to iFlow (or API proxy) endpoints the way the request context's message
 * sending properties say: OAuth with the iFlow client (or, when testing with credentials, the API
 * proxy client) against the token url, else basic authentication; with a CSRF token when the
 * endpoint is CSRF protected.
 */
public class HttpMessageSender extends BaseClient {

    private final CsrfTokenHolder csrfTokenHolder = new CsrfTokenHolder();

    public HttpMessageSender(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public ResponseEntity<String> sendMessage(RequestContext requestContext, String url, HttpMethod httpMethod, HttpEntity<byte[]> request) {
        return sendMessage(requestContext, url, httpMethod, request, String.class);
    }

    public <T> ResponseEntity<T> sendMessage(RequestContext requestContext, String url, HttpMethod httpMethod, HttpEntity<byte[]> request, Class<T> responseType) {
        MessageSendingAdditionalProperties properties = requestContext.getMessageSendingAdditionalProperties() != null
            ? requestContext.getMessageSendingAdditionalProperties()
            : MessageSendingAdditionalProperties.basic(getRestTemplateKey(requestContext), false);
        String key = StringUtils.defaultIfBlank(properties.getRestTemplateWrapperKey(), getRestTemplateKey(requestContext))
            + (requestContext.isUseOAuthForTesting() ? "_" + requestContext.getApiProxyClientId() : "");
        RestTemplate restTemplate = RestTemplateWrapperHolder.getOrCreateRestTemplateWrapperSingletonWithInterceptors(key, () -> {
            RestTemplate template = httpClientsFactory.createRestTemplate(true);
            template.getInterceptors().add(createSendingAuthInterceptor(requestContext, properties));
            return template;
        });
        HttpHeaders headers = new HttpHeaders();
        headers.addAll(request.getHeaders());
        if (properties.isCsrfProtected()) {
            String token = csrfTokenHolder.getCsrfToken(key);
            if (token == null) {
                HttpHeaders fetchHeaders = new HttpHeaders();
                fetchHeaders.set("X-CSRF-Token", "Fetch");
                token = StringUtils.defaultString(restTemplate.exchange(url, HttpMethod.HEAD, new HttpEntity<>(fetchHeaders), String.class)
                    .getHeaders().getFirst("X-CSRF-Token"));
                csrfTokenHolder.putCsrfToken(key, token);
            }
            headers.set("X-CSRF-Token", token);
        }
        return restTemplate.exchange(url, httpMethod, new HttpEntity<>(request.getBody(), headers), responseType);
    }

    /**
     * Sends the request as it is, with no credentials added.
     */
    public ResponseEntity<String> sendMessageWithoutAuthentication(RequestContext requestContext, String url, HttpMethod httpMethod, HttpEntity<byte[]> request) {
        RestTemplate restTemplate = RestTemplateWrapperHolder.getOrCreateRestTemplateWrapper(
            getRestTemplateKey(requestContext) + "_withoutAuthentication",
            () -> httpClientsFactory.createRestTemplate(false)
        );
        return restTemplate.exchange(url, httpMethod, request, String.class);
    }

    private org.springframework.http.client.ClientHttpRequestInterceptor createSendingAuthInterceptor(
        RequestContext requestContext, MessageSendingAdditionalProperties properties) {
        if (requestContext.isUseOAuthForTesting()) {
            return new OAuthClientCredentialsInterceptor(properties.getOauthTokenUrl(), requestContext.getApiProxyClientId(), requestContext.getCredentialValue());
        }
        if (properties.isUseOAuth()) {
            if (StringUtils.isBlank(properties.getOauthTokenUrl())) {
                throw new ClientIntegrationException("OAuth token url for message sending is not set");
            }
            return new OAuthClientCredentialsInterceptor(properties.getOauthTokenUrl(), requestContext.getIflowClientId(), requestContext.getIflowClientSecret());
        }
        return (request, body, execution) -> {
            if (StringUtils.isNotBlank(requestContext.getUsername())) {
                request.getHeaders().setBasicAuth(requestContext.getUsername(), StringUtils.defaultString(requestContext.getPassword()), StandardCharsets.UTF_8);
            }
            return execution.execute(request, body);
        };
    }
}
