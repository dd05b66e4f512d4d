/*
 * Sends an OAuth2 token revocation request to an external SSO provider when an SSO session is
 * logged out. revokeSession reads the authentication's details map, and the helpers turn it into
 * Basic-auth headers and a form body. The headers use the client id and secret of the client
 * registration named in the map. The body carries the refresh token when one is stored and the
 * access token otherwise. Any runtime failure is logged and swallowed, so the caller always gets
 * an SSO_USER logout response.
 */
package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.shared.auth.LogoutResponseDto;

import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.restclient.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class RevokeSsoSessionHandler {

    /**
     * Form field names and hint values for the revocation body; token_type_hint tells the provider
     * which kind of token the "token" field holds.
     */
    public static final String TOKEN_PARAM_NAME = "token";
    public static final String TOKEN_TYPE_HINT_PARAM_NAME = "token_type_hint";
    public static final String TOKEN_TYPE_HINT_REFRESH_TOKEN = "refresh_token";
    public static final String TOKEN_TYPE_HINT_ACCESS_TOKEN = "access_token";

    private final ClientRegistrationRepository clientRegistrationRepository;
    private final RestTemplate restTemplate;

    public RevokeSsoSessionHandler(RestTemplateBuilder templateBuilder, ClientRegistrationRepository clientRegistrationRepository) {
        // Built once here and reused for every revocation call made by this handler.
        this.restTemplate = templateBuilder.build();
        this.clientRegistrationRepository = clientRegistrationRepository;
    }

    public LogoutResponseDto revokeSession(LogoutSettings settings, Authentication authentication) {

        try {
            // Unchecked cast; the helpers read the keys CLIENT_REGISTRATION_ID, REFRESH_TOKEN and
            // ACCESS_TOKEN from this map, and a details object that is not a Map throws
            // ClassCastException, which the catch below handles.
            Map<String, Object> authenticationDetails = (Map<String, Object>) authentication.getDetails();
            HttpHeaders headers = createHttpHeaders(authenticationDetails);
            MultiValueMap<String, String> requestBody = createRequestBody(authenticationDetails);
            HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(requestBody, headers);

            // The response body is read as a String and discarded; only whether the call throws
            // matters.
            restTemplate.postForObject(settings.getRevokeTokenUrl(), request, String.class);
        } catch (RuntimeException e) {
            log.error("exception occurred during notification external sso service. ErrorType: {}, reason: {}", e.getClass().getSimpleName(), e
                .getMessage());
        }


        return new LogoutResponseDto(AccountType.SSO_USER.name());
    }

    private HttpHeaders createHttpHeaders(Map<String, Object> details) {

        // The registration id stored at login selects whose client id and secret authenticate the
        // revoke call.
        String ssoRegistrationKey = (String) details.get("CLIENT_REGISTRATION_ID");
        ClientRegistration clientRegistration = clientRegistrationRepository.findByRegistrationId(ssoRegistrationKey);


        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Replaces any earlier Authorization value with the single Basic credential.
        headers.put("Authorization", Collections.singletonList(createAuthToken(clientRegistration)));
        return headers;
    }

    private MultiValueMap<String, String> createRequestBody(Map<String, Object> details) {
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();

        // The refresh token wins when both are present, giving a body of token=<refresh
        // value>&token_type_hint=refresh_token.
        if (details.get("REFRESH_TOKEN") != null) {
            OAuth2RefreshToken refreshToken = (OAuth2RefreshToken) details.get("REFRESH_TOKEN");

            map.put(TOKEN_PARAM_NAME, Collections.singletonList(refreshToken.getTokenValue()));
            map.put(TOKEN_TYPE_HINT_PARAM_NAME, Collections.singletonList(TOKEN_TYPE_HINT_REFRESH_TOKEN));
        } else {
            // If ACCESS_TOKEN is also absent, getTokenValue throws NullPointerException, which
            // revokeSession catches and logs.
            OAuth2AccessToken accessToken = (OAuth2AccessToken) details.get("ACCESS_TOKEN");

            map.put(TOKEN_PARAM_NAME, Collections.singletonList(accessToken.getTokenValue()));
            map.put(TOKEN_TYPE_HINT_PARAM_NAME, Collections.singletonList(TOKEN_TYPE_HINT_ACCESS_TOKEN));
        }

        return map;
    }

    private String createAuthToken(ClientRegistration clientRegistration) {
        String clientId = clientRegistration.getClientId();
        String clientSecret = clientRegistration.getClientSecret();

        // HTTP Basic form: id and secret joined by a colon, then Base64-encoded, e.g. id "app" and
        // secret "s3" encode the text "app:s3".
        String encodedToken = Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes());
        return "Basic " + encodedToken;
    }
}
