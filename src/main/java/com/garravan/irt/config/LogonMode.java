package com.garravan.irt.config;

/**
 * How users log on (setting irt.logon-mode): with the local user accounts (form logon), with an
 * external identity provider (SSO), with both, or on SAP BTP with the platform's JWTs.
 */
public enum LogonMode {

    LOCAL_USERS(true, false),
    SSO_USERS(false, true),
    LOCAL_AND_SSO_USERS(true, true),
    BTP_MODE(false, false);

    private final boolean formLogonEnabled;
    private final boolean ssoLogonEnabled;

    LogonMode(boolean formLogonEnabled, boolean ssoLogonEnabled) {
        this.formLogonEnabled = formLogonEnabled;
        this.ssoLogonEnabled = ssoLogonEnabled;
    }

    public boolean isFormLogonEnabled() {
        return formLogonEnabled;
    }

    public boolean isSsoLogonEnabled() {
        return ssoLogonEnabled;
    }
}
