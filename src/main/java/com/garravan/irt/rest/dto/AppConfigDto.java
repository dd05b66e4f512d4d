/*
 * Carries the application configuration to the client as JSON; the two logon flags below are
 * derived from logonMode, and @JsonIgnore keeps them out of the serialized body.
 */
package com.garravan.irt.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.config.LogonMode;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AppConfigDto {

    private LogonMode logonMode;
    private String jvmMajorVersion;

    private String ssoLoginStartUrl;

    private boolean aiAssistantEnabled;

    private boolean mcpConnectorEnabled;

    private boolean demoLogonEnabled = false;

    @ToString.Exclude
    private boolean showChangePasswordDialog;

    @ToString.Exclude
    private String demoUsername;

    @ToString.Exclude
    private String demoPassword;

    /**
     * Throws NullPointerException if logonMode was never set, and so does isFormLogonEnabled.
     */
    @JsonIgnore
    public boolean isSsoLogonEnabled() {
        return logonMode.isSsoLogonEnabled();
    }

    @JsonIgnore
    public boolean isFormLogonEnabled() {
        return logonMode.isFormLogonEnabled();
    }
}
