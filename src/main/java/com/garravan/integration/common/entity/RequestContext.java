package com.garravan.integration.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.common.auth.customidp.SamlResponseSigner;
import com.garravan.integration.common.entity.customidp.CustomIdpParameters;
import com.garravan.integration.common.entity.message_sender.MessageSendingAdditionalProperties;

import lombok.Data;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Everything a client needs to reach one SAP system for one agent: the url parts, the credentials
 * (basic, OAuth client credentials for the public APIs, the iFlow client, SAP Passport
 * certificate), the web UI access settings and the key under which its HTTP client is cached.
 */
@Data
public class RequestContext {

    private static final String INTEGRATION_SUITE_URL_KEY_SUFFIX = "_integrationSuiteUrl";

    private String garravanAgentId;
    private Platform platform;
    private CloudPlatformType cloudPlatformType;
    private boolean integrationSuite;
    private String protocol;
    private String host;
    private String port;
    private String publicApiUrl;
    private String loginPageUrl;
    private String ssoUrl;
    private String samlUrl;
    private String oauthUrl;
    private AuthenticationType authenticationType;
    private WebApiAccessMode webApiAccessMode;
    private String username;
    @ToString.Exclude
    private String password;
    private String clientId;
    @ToString.Exclude
    private String clientSecret;
    private String iflowClientId;
    @ToString.Exclude
    private String iflowClientSecret;
    @ToString.Exclude
    private byte[] certificate;
    @ToString.Exclude
    private String certificatePassword;
    private String idpName;
    private String idpApiClientId;
    @ToString.Exclude
    private String idpApiClientSecret;
    private CustomIdpParameters customIdpParameters;
    @ToString.Exclude
    private SamlResponseSigner samlResponseSigner;
    private String restTemplateWrapperKey;
    private String runtimeLocationId;
    private String defaultRuntimeLocationId;
    private boolean hasEdgeRuntimes;
    private String edgeCloudConnectorLocationId;
    private boolean onPremiseEdgeSystem;
    private boolean useOAuthForTesting;
    private String apiProxyClientId;
    @ToString.Exclude
    private String credentialValue;
    private MessageSendingAdditionalProperties messageSendingAdditionalProperties;

    /**
     * An agent id of "42" and no runtime location gives "42_integrationSuiteUrl".
     */
    public static String buildKeyForWebApiRequestsWithIntegrationSuiteUrl(String agentId, String runtimeLocationId) {
        return agentId + (StringUtils.isNotBlank(runtimeLocationId) ? "_" + runtimeLocationId : "") + INTEGRATION_SUITE_URL_KEY_SUFFIX;
    }

    /**
     * The web UI is reached through a custom identity provider when the agent names one.
     */
    public boolean isUseCustomIdp() {
        return StringUtils.isNotBlank(idpName);
    }

    /**
     * protocol://host[:port] of the system, without a trailing slash.
     */
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * The port as the agent stores it (a number); null leaves the port unset.
     */
    @JsonIgnore
    public void setPort(Integer port) {
        this.port = port != null ? String.valueOf(port) : null;
    }

    public String getBaseUrl() {
        String scheme = StringUtils.defaultIfBlank(protocol, "https").toLowerCase();
        String hostWithoutScheme = StringUtils.removeEnd(StringUtils.substringAfter(host, "://").isEmpty() ? host : StringUtils.substringAfter(host, "://"), "/");
        return StringUtils.isBlank(port) ? scheme + "://" + hostWithoutScheme : scheme + "://" + hostWithoutScheme + ":" + port;
    }

    /**
     * The url of the public (OData/REST) APIs: the separate API url of a Cloud Foundry tenant
     * reached with OAuth, else the base url.
     */
    public String getApiBaseUrl() {
        if (AuthenticationType.OAUTH.equals(authenticationType) && StringUtils.isNotBlank(publicApiUrl)) {
            return StringUtils.removeEnd(publicApiUrl, "/");
        }
        return getBaseUrl();
    }
}
