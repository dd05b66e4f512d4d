package com.garravan.integration.common.entity.message_sender;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How test messages are sent to an iFlow endpoint: OAuth (client credentials against the token
 * url) or basic authentication, the key under which the HTTP client is cached, and whether a CSRF
 * token has to be fetched first.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageSendingAdditionalProperties {

    private boolean useOAuth;
    private String oauthTokenUrl;
    private String restTemplateWrapperKey;
    private boolean csrfProtected;

    public static MessageSendingAdditionalProperties oauth(String oauthTokenUrl, String restTemplateWrapperKey, boolean csrfProtected) {
        return new MessageSendingAdditionalProperties(true, oauthTokenUrl, restTemplateWrapperKey, csrfProtected);
    }

    public static MessageSendingAdditionalProperties basic(String restTemplateWrapperKey, boolean csrfProtected) {
        return new MessageSendingAdditionalProperties(false, null, restTemplateWrapperKey, csrfProtected);
    }
}
