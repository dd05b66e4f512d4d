/*
 * Builds the RequestContext that outbound calls use, from an Agent's stored connection data. In
 * the main path, createBaseRequestContext first runs enrichRequestContextWithAgentData, which sets
 * authentication data, identity provider data, SAP Passport data and OAuth data and decrypts their
 * secrets. It then resolves the runtime location and sets host, port, protocol, decrypted basic
 * credentials and message-sending properties. The four-argument overload adds edge cell settings
 * on top of that base. The API Management path shares the enrich step but uses its own rest
 * template key, fixes the platform to API_MANAGEMENT and rejects agents that lack the required
 * credentials. enhanceRequestContextForTestingWithCredentials mutates an already built context, so
 * it has to run after creation.
 */
package com.garravan.irt.common.integration;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.CloudPlatformType;
import com.garravan.integration.common.entity.Platform;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.entity.customidp.CustomIdpParameters;
import com.garravan.integration.common.entity.message_sender.MessageSendingAdditionalProperties;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Certificate;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.dao.daowrapper.CertificateDao;
import com.garravan.irt.idp.SamlResponseSignerService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RequestContextCreationService {

    /**
     * Contains three %s placeholders, which are filled in by code outside this class. Only used
     * when the property below is not configured.
     */
    private static final String DEFAULT_CUSTOM_IDP_REDIRECT_REQUEST_URL_TEMPLATE = "https://%s/oauth/authorize?response_type=code&client_id=sb-it-prov!t%s&redirect_uri=https://%s/login/callback?authType=xsuaa";
    /**
     * Appended to the agent id so that API Management contexts get a key distinct from the plain
     * agent-id key of base contexts, e.g. agent "a1" becomes "a1_apiMgmtPublicApi".
     */
    private static final String API_MGMT_ACCESS_REST_TEMPLATE_WRAPPER_KEY_SUFFIX = "_apiMgmtPublicApi";

    /**
     * Used only to load the SAP Passport certificate when the agent has no certificate object
     * attached.
     */
    private final CertificateDao certificateDao;
    /**
     * Handed to every created context as its SAML response signer.
     */
    private final SamlResponseSignerService samlResponseSignerService;

    /**
     * Passed into CustomIdpParameters for integration suite agents that use a custom IdP.
     */
    @Value("${irt.custom-idp-redirect-request-url-template:" + DEFAULT_CUSTOM_IDP_REDIRECT_REQUEST_URL_TEMPLATE + "}")
    private String redirectRequestUrlTemplate;

    public RequestContext createRequestContext(Agent agent, boolean csrfProtected) {
        // With no edge settings and a null runtime location, the context falls back to the agent's
        // default runtime location.
        return createRequestContext(agent, null, null, csrfProtected);
    }

    public RequestContext createRequestContext(Agent agent, Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings, String runtimeLocationId, boolean csrfProtected) {
        RequestContext requestContext = createBaseRequestContext(agent, runtimeLocationId, csrfProtected);

        // When no edge settings are given, the edge-related fields keep whatever the base context
        // left in them.
        if (Objects.nonNull(edgeIntegrationCellSettings)) {
            requestContext.setEdgeCloudConnectorLocationId(edgeIntegrationCellSettings.getCloudConnectorLocationId());
            requestContext.setOnPremiseEdgeSystem(edgeIntegrationCellSettings.isOnPremise());
        }

        // Overwrites the message-sending properties the base context set, using the same agent,
        // location and CSRF flag.
        MessageSendingAdditionalProperties additionalProperties = MessageSendingUtils.createMessageSendingAdditionalPropertiesByAgent(
            agent,
            runtimeLocationId,
            csrfProtected
        );
        requestContext.setMessageSendingAdditionalProperties(additionalProperties);

        return requestContext;
    }

    public RequestContext createRequestContext(Agent agent) {
        // Null runtime location and CSRF protection off.
        return createRequestContext(agent, null);
    }

    public RequestContext createRequestContext(Agent agent, String runtimeLocationId) {
        return createBaseRequestContext(agent, runtimeLocationId, false);
    }

    /**
     * Fails fast with ApplicationException when API Management access is disabled. Unlike the base
     * path, it sets no runtime location, edge flag, message-sending properties or basic
     * credentials of the agent unless auth is BASIC.
     */
    public RequestContext createRequestContextForApiMgmtAccess(Agent agent) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        if (!additionalData.isEnableApiMgmtAccess()) {
            throw new ApplicationException(String.format(
                "API Management access is not enabled for agent '%s'",
                agent.getSystemId()
            ));
        }
        RequestContext requestContext = new RequestContext();
        // Set before enriching because the custom IdP branch there reads isIntegrationSuite to
        // decide whether to add redirect parameters.
        requestContext.setIntegrationSuite(agent.isIntegrationSuite());
        enrichRequestContextWithAgentData(requestContext, agent, buildRestTemplateWrapperKeyForApiMgmtAccess(agent.getId()));

        // Replaces the agent platform that enrich just set.
        requestContext.setPlatform(Platform.API_MANAGEMENT);
        requestContext.setHost(agent.getHost());
        requestContext.setPort(agent.getPort());
        requestContext.setProtocol(agent.getProtocol().name().toLowerCase());

        // BASIC requires both username and password to be non-blank. Any other type requires an
        // OAuth token URL, and then the API Management public API URL and client credentials
        // overwrite those set by enrich for OAUTH.
        if (AuthenticationType.BASIC.equals(additionalData.getAuthenticationType())) {
            if (StringUtils.isBlank(agent.getUsername()) || StringUtils.isBlank(agent.getPassword())) {
                throw new ApplicationException(String.format(
                    "API Management access can't be used for agent '%s': username/password are not filled",
                    agent.getSystemId()
                ));
            }
            requestContext.setUsername(agent.getUsername());
            // No blank check is needed before decrypting, since blank passwords were rejected just
            // above.
            requestContext.setPassword(GarravanCipher.create().decrypt(agent.getPassword()));
        } else {
            if (StringUtils.isBlank(additionalData.getOauthUrl())) {
                throw new ApplicationException(String.format(
                    "API Management access can't be used for agent '%s': OAuth token url is not filled",
                    agent.getSystemId()
                ));
            }
            requestContext.setPublicApiUrl(additionalData.getApiMgmtPublicApiUrl());
            requestContext.setClientId(additionalData.getApiMgmtPublicApiClientId());
            requestContext.setClientSecret(GarravanCipher.create().decrypt(additionalData.getApiMgmtPublicApiClientSecret()));
        }
        return requestContext;
    }

    /**
     * Public and static so that other code can derive the same wrapper key from an agent id
     * without building a context.
     */
    public static String buildRestTemplateWrapperKeyForApiMgmtAccess(String agentId) {
        return agentId + API_MGMT_ACCESS_REST_TEMPLATE_WRAPPER_KEY_SUFFIX;
    }

    private RequestContext createBaseRequestContext(Agent agent, String runtimeLocationId, boolean csrfProtected) {
        RequestContext requestContext = new RequestContext();
        String restTemplateWrapperKey = agent.getId();
        requestContext.setIntegrationSuite(agent.isIntegrationSuite());
        // True when the agent has at least one edge integration cell setting; the settings
        // collection must be non-null for isEmpty to be called.
        requestContext.setHasEdgeRuntimes(!agent.getDeserializedAdditionalData().getEdgeIntegrationCellSettings().isEmpty());
        enrichRequestContextWithAgentData(requestContext, agent, restTemplateWrapperKey);
        // Must follow enrichment, because the fallback reads the default runtime location id that
        // enrich sets.
        updateRuntimeLocationId(requestContext, runtimeLocationId);
        requestContext.setPublicApiUrl(agent.getDeserializedAdditionalData().getPublicApiUrl());

        requestContext.setHost(agent.getHost());
        requestContext.setPort(agent.getPort());
        requestContext.setPlatform(Platform.valueOf(agent.getPlatform().name()));
        requestContext.setProtocol(agent.getProtocol().name().toLowerCase());
        requestContext.setUsername(agent.getUsername());
        // Blank stored passwords become null instead of being passed to decrypt; the client secret
        // below is handled the same way.
        String decryptedPassword = StringUtils.isNotBlank(agent.getPassword()) ? GarravanCipher.create().decrypt(agent.getPassword()) : null;
        requestContext.setPassword(decryptedPassword);
        requestContext.setIflowClientId(agent.getDeserializedAdditionalData().getClientId());
        String clientSecret = agent.getDeserializedAdditionalData().getClientSecret();
        String decryptedClientSecret = StringUtils.isNotBlank(clientSecret) ? GarravanCipher.create().decrypt(clientSecret) : null;
        requestContext.setIflowClientSecret(decryptedClientSecret);
        MessageSendingAdditionalProperties messageSendingAdditionalProperties =
            MessageSendingUtils.createMessageSendingAdditionalPropertiesByAgent(agent, runtimeLocationId, csrfProtected);
        requestContext.setMessageSendingAdditionalProperties(messageSendingAdditionalProperties);
        return requestContext;
    }

    /**
     * Null, empty or whitespace-only ids fall back to the context's default, e.g. "  " yields the
     * agent default, which may itself be null.
     */
    private void updateRuntimeLocationId(RequestContext requestContext, String runtimeLocationId) {
        if (StringUtils.isNotBlank(runtimeLocationId)) {
            requestContext.setRuntimeLocationId(runtimeLocationId);
        } else {
            requestContext.setRuntimeLocationId(requestContext.getDefaultRuntimeLocationId());
        }
    }

    private void enrichRequestContextWithAgentData(RequestContext requestContext, Agent agent, String restTemplateWrapperKey) {
        // One cipher instance is reused for the custom IdP and OAuth secrets below.
        GarravanCipher garravanCipher = GarravanCipher.create();
        // Enums are mapped by constant name, so valueOf throws IllegalArgumentException if the
        // agent's value has no same-named constant.
        requestContext.setCloudPlatformType(CloudPlatformType.valueOf(agent.getDeserializedAdditionalData().getCloudPlatformType().toString()));
        requestContext.setPlatform(Platform.valueOf(agent.getPlatform().toString()));
        requestContext.setRestTemplateWrapperKey(restTemplateWrapperKey);
        requestContext.setAuthenticationType(agent.getDeserializedAdditionalData().getAuthenticationType());
        requestContext.setLoginPageUrl(agent.getDeserializedAdditionalData().getLoginUrl());
        requestContext.setSsoUrl(agent.getDeserializedAdditionalData().getSsoUrl());
        requestContext.setWebApiAccessMode(agent.getDeserializedAdditionalData().getWebApiAccessMode());
        requestContext.setSamlUrl(agent.getDeserializedAdditionalData().getSamlUrl());
        requestContext.setSamlResponseSigner(samlResponseSignerService);
        requestContext.setGarravanAgentId(agent.getId());
        requestContext.setIdpName(agent.getIdpName());
        requestContext.setDefaultRuntimeLocationId(agent.getDeserializedAdditionalData().getDefaultRuntimeLocationId());
        // With SAP Passport enabled, an attached certificate is preferred. Otherwise it is loaded
        // by id, scoped to the agent's organization, and a missing id is an error.
        if (agent.getDeserializedAdditionalData().isUseSapPassport()) {
            Certificate sapPassportCertificate = agent.getSapPassportCertificate();
            if (sapPassportCertificate == null) {
                if (agent.getSapPassportCertificateId() == null) {
                    throw new ApplicationException(String.format(
                        "Unexpected error:sapPassportCertificateId is null for agent '%s' although the agent has SAP Passport mode enabled",
                        agent.getSystemId()
                    ));
                }
                sapPassportCertificate = certificateDao.selectByIdAndOrganizationId(
                    agent.getSapPassportCertificateId(), agent.getOrganizationId()
                );
            }
            requestContext.setCertificate(sapPassportCertificate.getContent());
            // The certificate password is stored encrypted and decrypted here.
            requestContext.setCertificatePassword(GarravanCipher.create().decrypt(sapPassportCertificate.getPassword()));
        }
        // Evaluated on the context as populated above. Integration suite contexts additionally get
        // the application id and the redirect template.
        if (requestContext.isUseCustomIdp()) {
            requestContext.setIdpApiClientId(agent.getDeserializedAdditionalData().getIdpApiClientId());
            requestContext.setIdpApiClientSecret(
                garravanCipher.decrypt(agent.getDeserializedAdditionalData().getIdpApiClientSecret())
            );
            if (requestContext.isIntegrationSuite()) {
                requestContext.setCustomIdpParameters(
                    new CustomIdpParameters(
                        agent.getDeserializedAdditionalData().getIntegrationSuiteApplicationId(),
                        redirectRequestUrlTemplate
                    )
                );
            }
        }

        // OAuth token URL and public API client credentials are copied only for OAUTH; other types
        // leave them unset here.
        if (AuthenticationType.OAUTH.equals(requestContext.getAuthenticationType())) {
            requestContext.setOauthUrl(agent.getDeserializedAdditionalData().getOauthUrl());
            requestContext.setClientId(agent.getDeserializedAdditionalData().getPublicApiClientId());
            requestContext.setClientSecret(garravanCipher.decrypt(agent.getDeserializedAdditionalData().getPublicApiClientSecret()));
        }
    }

    /**
     * Switches an existing context to OAuth-based testing. It replaces its message-sending
     * properties with OAuth properties built from the integration object's API proxy token URL and
     * id, with false as the third argument.
     */
    public void enhanceRequestContextForTestingWithCredentials(
        RequestContext requestContext,
        String apiProxyClientId,
        String credentialValue,
        IntegrationObject integrationObject
    ) {
        requestContext.setUseOAuthForTesting(true);
        requestContext.setCredentialValue(credentialValue);
        requestContext.setApiProxyClientId(apiProxyClientId);
        MessageSendingAdditionalProperties additionalProperties = MessageSendingAdditionalProperties.oauth(
            integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getApiProxyTokenUrl(),
            integrationObject.getId(),
            false
        );
        requestContext.setMessageSendingAdditionalProperties(additionalProperties);
    }
}
