package com.garravan.integration.cpi.entity.security;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * O auth2 client credentials.
 */
@Data
@Builder
@NoArgsConstructor
public class OAuth2ClientCredentials {

}
