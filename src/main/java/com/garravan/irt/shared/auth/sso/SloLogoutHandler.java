package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.shared.auth.LogoutResponseDto;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Single logout: answers with the identity provider's logout URL, to which the browser is sent.
 */
public class SloLogoutHandler {

    /**
     * The redirect parameter is added only when both its name and the redirect URL are set, e.g.
     * https://idp/logout?post_logout_redirect_uri=https%3A%2F%2Firt%2F.
     */
    public LogoutResponseDto prepareLogoutResponse(LogoutSettings settings) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(settings.getUrl());
        if (StringUtils.isNotBlank(settings.getRedirectParameterName()) && StringUtils.isNotBlank(settings.getRedirectUrl())) {
            builder.queryParam(settings.getRedirectParameterName(), settings.getRedirectUrl());
        }
        return new LogoutResponseDto(AccountType.SSO_USER.name(), builder.encode().build().toUriString());
    }
}
