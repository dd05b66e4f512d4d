package com.garravan.integration.cpi.entity.security;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * User credentials (UserCredentials entity set); the password is never returned by the API.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class UserCredentials extends SecurityContent {

    private String user;
    private String companyId;
}
