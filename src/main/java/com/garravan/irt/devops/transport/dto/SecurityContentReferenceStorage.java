package com.garravan.irt.devops.transport.dto;

import com.garravan.integration.cpi.entity.security.KeystoreEntry;
import com.garravan.integration.cpi.entity.security.OAuth2ClientCredentials;
import com.garravan.integration.cpi.entity.security.UserCredentials;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The security content deployed on one CPI tenant, by name (keystore entries by alias), loaded
 * once to check many references against it.
 */
@Getter
@ToString
@AllArgsConstructor
public class SecurityContentReferenceStorage {

    private final Map<String, UserCredentials> nameToUserCredentialsMap;
    private final Map<String, KeystoreEntry> nameToKeystoreEntryMap;
    private final Map<String, OAuth2ClientCredentials> nameToOauthClientCredentialsMap;
}
