package com.garravan.irt.common.dto.response;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Credentials of a newly registered OAuth client; the secret is shown only once.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "clientSecret")
public class RegisterOauthClientResponse {

    private String clientName;
    private String clientId;
    private String clientSecret;
}
