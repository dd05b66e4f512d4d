package com.garravan.integration.cpi.entity.security;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * User credentials.
 */
@Data
@Builder
@NoArgsConstructor
public class UserCredentials {

}
