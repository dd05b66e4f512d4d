package com.garravan.irt.common.model.enumeration;

/**
 * Kind of credential stored for an integration object.
 */
public enum CredentialType {

    API_PROXY_CLIENT_SECRET;
}
