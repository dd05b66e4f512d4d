/*
 * Checks an agent's settings before they are used and decides whether changes to an agent need
 * notifications sent. validateAgent runs common checks on system id, credentials, host and
 * protocol. It then switches on the platform to run PRO, CPI or API_MANAGEMENT rules over the
 * deserialized additional data, and ends with checks for dual stack recording and trace mode that
 * apply to every platform. The two isNeedTo... methods compare a new agent with the stored one
 * field by field. Failures surface as IllegalArgumentException from Spring's Assert, or as
 * ApplicationException for the JCo and documentation checks.
 */
package com.garravan.irt.service.agent;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.WebApiAccessMode;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Agent.PartialTestCaseRunningSettings;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.util.RegexUtils;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Objects;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

import static com.garravan.irt.common.model.Agent.B2BPurpose.DEV;
import static com.garravan.irt.common.model.Agent.CloudPlatformType.CLOUD_FOUNDRY;

/**
 * Holds only static methods and no fields, so the Spring bean keeps no state and callers can
 * invoke the checks without injection.
 */
@Slf4j
@Service
public class AgentValidator {

    /**
     * Stops at the first broken rule by throwing, so only one message is reported per call. When
     * delayedInitialization is true, the username and password checks and the Cloud Foundry client
     * credential checks are skipped. All other rules still apply. The agent's platform must be
     * non-null, because it is dereferenced before any null check.
     */
    public static void validateAgent(Agent agent, boolean delayedInitialization) {
        Assert.isTrue(StringUtils.isNotBlank(agent.getSystemId()), "SystemID must be not empty");
        // The blank check runs first, so a null system id fails with its own message here instead
        // of a NullPointerException on length().
        Assert.isTrue(agent.getSystemId().length() <= 100, "100 characters is a max length for SystemID");
        // PRO system ids may not contain '_', so "ERP-01" is accepted on every platform while
        // "ERP_01" is rejected only for PRO.
        if (agent.getPlatform().equals(Platform.PRO)) {
            Assert.isTrue(agent.getSystemId().matches("^[A-Za-z0-9-]+$"), "'System ID' must contain only characters, digits and '-' symbol");
        } else {
            Assert.isTrue(agent.getSystemId().matches("^[A-Za-z0-9-_]+$"), "'System ID' must contain only characters, digits, '-' and '_' symbols");
        }

        // Whether credentials are required at all is decided by the agent itself. Each blank check
        // comes before its length check, for the same null reason as for the system id.
        if (agent.usernameAndPasswordMustBeProvided() && !delayedInitialization) {
            Assert.isTrue(StringUtils.isNotBlank(agent.getUsername()), "Username must be not empty");
            Assert.isTrue(agent.getUsername().length() <= 200, "200 characters is a max length for Username");

            Assert.isTrue(StringUtils.isNotBlank(agent.getPassword()), "Password must be not empty!");
            Assert.isTrue(agent.getPassword().length() <= 100, "100 characters is a max length for Password");
        }

        Assert.isTrue(StringUtils.isNotBlank(agent.getHost()), "Host must be not empty");
        Assert.isTrue(agent.getHost().length() <= 300, "300 characters is a max length for Host");
        // The host must be a bare host name and optional path without a scheme. The one exact
        // value named here is refused, but hosts that merely contain it pass.
        Assert.isTrue(!agent.getHost().equals("cpiurl.com/itspaces"), "'cpiurl.com/itspaces' is not a valid host");
        Assert.isTrue(!agent.getHost().startsWith("http://") && !agent.getHost().startsWith("https://"), "Host shouldn't start with 'http://' or 'https://'");

        Assert.isTrue(agent.getProtocol() != null, "Protocol must be not empty");

        // Every later rule reads this object, so a null result stops validation here rather than
        // failing deeper inside the switch.
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        Assert.notNull(deserializedAdditionalData, "Additional data must be not empty");

        // Platforms other than PRO, CPI and API_MANAGEMENT match no case and go straight to the
        // platform-independent checks below.
        switch (agent.getPlatform()) {
            case PRO:
                String agentTimezoneId = deserializedAdditionalData.getTimezoneWithoutUsingDefaultTimezone();
                // An empty timezone is allowed and skips the check. A non-empty one must parse as
                // a ZoneId, so "Europe/Berlin" passes and "Mars/Olympus" fails.
                if (StringUtils.isNotEmpty(agentTimezoneId)) {
                    try {
                        ZoneId.of(agentTimezoneId);
                    } catch (DateTimeException ex) {
                        // The DateTimeException is rethrown as IllegalArgumentException, the same
                        // type Assert throws, so callers handle every rule failure here the same
                        // way.
                        throw new IllegalArgumentException(String.format("%s is not a valid timezone", agentTimezoneId));
                    }
                }
                // A blank P4 host is accepted, but a non-blank one must fit in 300 characters and
                // carry no scheme. The port is required even when the host is blank.
                Assert.isTrue(StringUtils.isBlank(deserializedAdditionalData.getJmsHost()) || deserializedAdditionalData.getJmsHost().length() <= 300, "300 characters is a max length for P4 host");
                Assert.isTrue((StringUtils.isBlank(deserializedAdditionalData.getJmsHost()) || !deserializedAdditionalData.getJmsHost().startsWith("http://")) && (StringUtils.isBlank(deserializedAdditionalData.getJmsHost()) || !deserializedAdditionalData.getJmsHost().startsWith("https://")), "P4 host shouldn't start with 'http://' or 'https://'");
                Assert.isTrue(deserializedAdditionalData.getJmsPort() != null, "P4 port must be not empty");
                // Secured test systems need AGENT_COMPONENT retrieval. With retrieval set to
                // another way and secured true this fails, while secured false passes whatever the
                // way.
                Assert.isTrue(
                    ProMessagesRetrievingWay.AGENT_COMPONENT.equals(deserializedAdditionalData.getProMessagesRetrievingWay()) || !agent.isSecuredTestSystem(),
                    "System can marked as secured only if 'Messages retrieving way' is AGENT_COMPONENT"
                );
                // A system cannot be both production and a secured test system. Either flag alone
                // passes.
                Assert.isTrue(
                    !agent.isSecuredTestSystem() || !deserializedAdditionalData.isProductionSystem(),
                    "Production system can't be marked as secured test system"
                );

                // Choosing a retrieval way per scenario and fixing it to AGENT_COMPONENT cannot
                // both be set.
                Assert.isTrue(
                    !ProMessagesRetrievingWay.AGENT_COMPONENT.equals(deserializedAdditionalData.getProMessagesRetrievingWay())
                        || !agent.getDeserializedAdditionalData().isUseProMessagesRetrievingWayPerScenario(),
                    "'Use the most appropriate messages retrieving way by default per scenario' option can't be used if 'Messages retrieving way' is AGENT_COMPONENT"
                );
                // A Decentral Adapter Engine system must leave every feature listed below off.
                // That includes dual stack recording, so the JCo checks after the switch never
                // fire for such a PRO agent.
                if (deserializedAdditionalData.isDecentralAdapterEngine()) {
                    Assert.isTrue(!agent.isVirtual(), "System can't be marked as virtual because it is Decentral Adapter Engine system");
                    Assert.isTrue(!agent.isHasConfidentialData(), "System can't have confidential data because it is Decentral Adapter Engine system");
                    Assert.isTrue(!agent.isSecuredTestSystem(), "System can't be marked as secured test system because it is Decentral Adapter Engine system");
                    Assert.isTrue(StringUtils.isEmpty(deserializedAdditionalData.getDefaultSplitterScenarioId()), "Default splitter can't be set because it is Decentral Adapter Engine system");
                    Assert.isTrue(!deserializedAdditionalData.isProdWsPollingEnabled(), "Messages polling is not available because it is Decentral Adapter Engine system");
                    Assert.isTrue(!deserializedAdditionalData.isAutomaticCttSynchronizationEnabled(), "Automatic synchronization is not available because it is Decentral Adapter Engine system");
                    Assert.isTrue(!deserializedAdditionalData.isEnableDualStackRecording(), "Dual stack recording is not available because it is Decentral Adapter Engine system");
                    Assert.isTrue(!deserializedAdditionalData.isSynchronizeUsedSapRepositoryObjectsOnDemand(), "'Synchronize used sap repository objects on demand' must be false because it is Decentral Adapter Engine system");
                }
                // The settings object is dereferenced without a null check, so it must be present
                // whenever partial running is on. Only non-emptiness of the cron expression is
                // checked, not its syntax.
                if (deserializedAdditionalData.isUsePartialTestCaseRunning()) {
                    PartialTestCaseRunningSettings partialTestCaseRunningSettings = deserializedAdditionalData.getPartialTestCaseRunningSettings();
                    // The null test comes before the comparison to avoid unboxing a null Integer.
                    // A value of 0 fails and 1 passes.
                    Assert.isTrue(partialTestCaseRunningSettings.getMaxNumberInOneInterval() != null && partialTestCaseRunningSettings.getMaxNumberInOneInterval() > 0, "Max number of messages in one interval must be greater than zero");
                    Assert.isTrue(StringUtils.isNotEmpty(partialTestCaseRunningSettings.getCronExpression()), "Cron expression for sending messages must be not empty");
                }
                break;
            case CPI:
                // The IFLMap host is optional. When it is set, it follows the same length,
                // forbidden value and no-scheme rules as the main host.
                if (StringUtils.isNotEmpty(deserializedAdditionalData.getMessageProcessingHost())) {
                    Assert.isTrue(deserializedAdditionalData.getMessageProcessingHost().length() <= 300, "300 characters is a max length for IFLMap host");
                    Assert.isTrue(!deserializedAdditionalData.getMessageProcessingHost().equals("cpiurl.com/itspaces"), "'cpiurl.com/itspaces' is not a valid IFLMap host");
                    Assert.isTrue(
                        !deserializedAdditionalData.getMessageProcessingHost().startsWith("http://") && !deserializedAdditionalData.getMessageProcessingHost().startsWith("https://"),
                        "IFLMap host shouldn't start with 'http://' or 'https://'"
                    );
                }
                validateGitIntegrationProperties(deserializedAdditionalData);

                // The Cloud Foundry credential rules run only when initialization is not delayed,
                // mirroring the username and password rule above.
                if (CLOUD_FOUNDRY.equals(deserializedAdditionalData.getCloudPlatformType()) && !delayedInitialization) {
                    Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getClientId()), "IFlow Client Id must not be empty");
                    Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getClientSecret()), "IFlow Client Secret must not be empty");
                    // An OAuth token url is needed if OAuth is used for testing or is the public
                    // API authentication type. Either one alone is enough.
                    if (agent.getDeserializedAdditionalData().isDoUseOAuthForTesting() || AuthenticationType.OAUTH.equals(agent.getDeserializedAdditionalData().getAuthenticationType())) {
                        Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getOauthUrl()), "OAuth token url must not be empty");
                    }
                    // BASIC authentication and SAP Identity Service mode cannot both be set. Any
                    // other authentication type passes regardless of that mode.
                    Assert.isTrue(!AuthenticationType.BASIC.equals(agent.getDeserializedAdditionalData().getAuthenticationType()) || !agent.getDeserializedAdditionalData().isSapIdentityService(), "Basic authentication for public API is not supported when using SAP Identity Service mode for Web API due to credential conflicts. Please use OAuth for public API instead.");
                    if (AuthenticationType.OAUTH.equals(agent.getDeserializedAdditionalData().getAuthenticationType())) {
                        Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getPublicApiClientId()), "IFlow Public Api Client Id must not be empty");
                        Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getPublicApiClientSecret()), "IFlow Public Api Client Secret must not be empty");
                    }
                    if (agent.getDeserializedAdditionalData().isUseCustomIdp()) {
                        Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getSsoUrl()), "SSO Url must not be empty");
                    }
                    if (agent.getDeserializedAdditionalData().isUseSapPassport()) {
                        // The certificate id is read from the agent itself, not from the
                        // additional data like the neighbouring fields.
                        Assert.isTrue(StringUtils.isNotBlank(agent.getSapPassportCertificateId()), "SAP Passport Certificate Id must not be empty");
                    }
                }
                // Only the combination of Integration Suite, B2B enabled and purpose DEV forces
                // the create and manage functions on. Any other purpose leaves them free.
                if (agent.getDeserializedAdditionalData().isIntegrationSuite()
                    && agent.getDeserializedAdditionalData().isEnableB2b()
                    && DEV.equals(agent.getDeserializedAdditionalData().getB2bPurpose())) {
                    Assert.isTrue(agent.getDeserializedAdditionalData().isEnableB2bFunctions(),
                        "Enable Create/Manage Functions must be true for agents with B2B Purpose 'Dev'");
                }
                if (deserializedAdditionalData.isEnableB2bProtectedApiAuth()) {
                    Assert.isTrue(deserializedAdditionalData.isEnableApiMgmtAccess(),
                        "'Enable B2B ProtectedAPI Auth' requires 'Enable API Management Access' to be enabled");
                }
                // These two helpers run only for CPI. Each returns early when its feature is off.
                validateApiMgmtAccessFields(deserializedAdditionalData);
                validateIflowDocumentationRegexFields(deserializedAdditionalData);

                break;
            case API_MANAGEMENT:
                // API_MANAGEMENT agents get only the Git rules among the platform-specific checks.
                validateGitIntegrationProperties(deserializedAdditionalData);
                break;
        }

        // Dual stack recording has two modes, an RFC proxy through another CPI agent or direct JCo
        // properties. Each mode requires its own pair of values. These failures throw
        // ApplicationException rather than IllegalArgumentException.
        if (agent.getDeserializedAdditionalData().isEnableDualStackRecording()) {
            if (agent.getDeserializedAdditionalData().isUseCpiAgentForRfcProxy()) {
                if (StringUtils.isEmpty(agent.getDeserializedAdditionalData().getCpiAgentIdForRfcProxy())) {
                    throw new ApplicationException("'CPI Agent used for RFC Proxy' is required for JCo integration");
                }
                if (StringUtils.isEmpty(agent.getDeserializedAdditionalData().getDestinationName())) {
                    throw new ApplicationException("'RFC Destination name' is required for JCo integration");
                }
            } else {
                // The properties object is used without a null check. Both keys must map to
                // non-empty strings, so a missing key and an empty value fail alike.
                Properties dualStackProperties = agent.getDualStackProperties();
                if (StringUtils.isEmpty(dualStackProperties.getProperty("jco.client.sysnr"))) {
                    throw new ApplicationException("jco.client.sysnr is required for JCo integration");
                }
                if (StringUtils.isEmpty(dualStackProperties.getProperty("jco.client.client"))) {
                    throw new ApplicationException("jco.client.client is required for JCo integration");
                }
            }
        }

        // Keeping the IFlow in trace mode needs a positive timeout. A null value fails through the
        // first operand before unboxing.
        if (agent.getDeserializedAdditionalData().isKeepIflowInTraceModeForActiveRecordingAndTesting()) {
            Assert.isTrue(
                agent.getDeserializedAdditionalData().getKeepIflowInTraceModeTimeout() != null && agent.getDeserializedAdditionalData().getKeepIflowInTraceModeTimeout() > 0,
                "Recording/Testing timeout must be greater than zero"
            );
        }
    }

    /**
     * Throws ApplicationException for a null agent or when documentation is disabled, and returns
     * normally otherwise, so callers use it as a guard before documentation work.
     */
    public static void validateIfIFlowDocumentationIsEnabledInAgent(Agent agent) {
        if (agent == null) {
            throw new ApplicationException("Agent not found: ");
        }
        if (!agent.getDeserializedAdditionalData().isEnableIFlowDocumentation()) {
            throw new ApplicationException("IFlow Documentation is disabled for agent " + agent.getSystemId() + ". Enable it first.");
        }
    }

    /**
     * Public so the CPI and API_MANAGEMENT paths share it. When Git integration is off, nothing is
     * checked, even if some Git fields are filled.
     */
    public static void validateGitIntegrationProperties(Agent.AdditionalData deserializedAdditionalData) {
        if (deserializedAdditionalData.isGitIntegrationEnabled()) {
            Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getGitRemoteUrl()), "Git Remote Url must be not empty");
            Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getBranchName()), "Branch name must be not empty");
            Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getGitUsername()), "Git username must be not empty");
            Assert.isTrue(StringUtils.isNotBlank(deserializedAdditionalData.getGitPassword()), "Git password must be not empty");
        }
    }

    /**
     * Returns false at once for platforms other than CPI and API_MANAGEMENT, and true at once when
     * a reset is forced. Otherwise it compares the new agent against the stored one, which must be
     * non-null. Any one difference is enough, so switching the cloud platform type alone returns
     * true.
     */
    public static boolean isNeedToSendAgentCredentialsUpdateNotification(Agent agent, Agent existedAgent) {
        if (!Platform.CPI.equals(agent.getPlatform()) && !Platform.API_MANAGEMENT.equals(agent.getPlatform())) {
            return false;
        }
        if (agent.isResetHttpClientForcibly()) {
            return true;
        }
        // Reference comparison of the two platform types, so a change to or from null also counts.
        boolean isCloudPlatformTypeChanged = agent.getDeserializedAdditionalData().getCloudPlatformType() != existedAgent.getDeserializedAdditionalData().getCloudPlatformType();
        // StringUtils.equals is null-safe: null against null counts as unchanged, but null against
        // "" counts as changed.
        boolean areAgentCredentialsChanged = !StringUtils.equals(agent.getUsername(), existedAgent.getUsername())
            || !StringUtils.equals(agent.getPassword(), existedAgent.getPassword());
        // Client credentials count only when the new agent is on Cloud Foundry. With any other new
        // type, edits to these fields alone give false.
        boolean areClientCredentialsChanged = agent.getDeserializedAdditionalData().getCloudPlatformType() == CLOUD_FOUNDRY
            && (
            !StringUtils.equals(agent.getDeserializedAdditionalData().getClientId(), existedAgent.getDeserializedAdditionalData().getClientId())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getClientSecret(), existedAgent.getDeserializedAdditionalData().getClientSecret())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getPublicApiClientId(), existedAgent.getDeserializedAdditionalData().getPublicApiClientId())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getPublicApiClientSecret(), existedAgent.getDeserializedAdditionalData().getPublicApiClientSecret())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getApiMgmtPublicApiClientId(), existedAgent.getDeserializedAdditionalData().getApiMgmtPublicApiClientId())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getApiMgmtPublicApiClientSecret(), existedAgent.getDeserializedAdditionalData().getApiMgmtPublicApiClientSecret())
                || !StringUtils.equals(agent.getDeserializedAdditionalData().getIdpApiClientSecret(), existedAgent.getDeserializedAdditionalData().getIdpApiClientSecret())
        );
        boolean isOauthUrlChanged = agent.getDeserializedAdditionalData().getCloudPlatformType() == CLOUD_FOUNDRY
            && !StringUtils.equals(agent.getDeserializedAdditionalData().getOauthUrl(), existedAgent.getDeserializedAdditionalData().getOauthUrl());
        boolean isAuthTypeChanged = agent.getDeserializedAdditionalData().getCloudPlatformType() == CLOUD_FOUNDRY
            && !Objects.equals(agent.getDeserializedAdditionalData().getAuthenticationType(), existedAgent.getDeserializedAdditionalData().getAuthenticationType());
        // The web API access mode is compared for every type. The passport certificate is compared
        // only when the new mode is SAP_PASSPORT.
        boolean isWebApiAccessModeChanged = !Objects.equals(agent.getDeserializedAdditionalData().getWebApiAccessMode(), existedAgent.getDeserializedAdditionalData().getWebApiAccessMode());
        boolean isSapPassportCertificateIdChanged = agent.getDeserializedAdditionalData().getWebApiAccessMode() == WebApiAccessMode.SAP_PASSPORT
            && !Objects.equals(agent.getSapPassportCertificateId(), existedAgent.getSapPassportCertificateId());

        return isCloudPlatformTypeChanged || areAgentCredentialsChanged || areClientCredentialsChanged || isOauthUrlChanged || isAuthTypeChanged || isWebApiAccessModeChanged || isSapPassportCertificateIdChanged;
    }

    /**
     * Runs only with IFlow documentation enabled, so invalid patterns are accepted while the
     * feature is off.
     */
    private static void validateIflowDocumentationRegexFields(Agent.AdditionalData additionalData) {
        if (!additionalData.isEnableIFlowDocumentation()) {
            return;
        }
        validateRegexField(additionalData.getIflowDocumentationPackagesToIncludeRegex(), "Documentation packages filter (regex)");
        validateRegexField(additionalData.getIflowDocumentationIflowsToIncludeRegex(), "Documentation IFlows filter (regex)");
    }

    /**
     * Blank patterns mean no filter and are skipped. The 1000-character limit is checked before
     * RegexUtils checks the syntax, and the field name is passed so the message names the field.
     */
    private static void validateRegexField(String regex, String fieldName) {
        if (StringUtils.isBlank(regex)) {
            return;
        }
        Assert.isTrue(regex.length() <= 1000, "1000 characters is a max length for " + fieldName);
        RegexUtils.assertValidRegex(regex, fieldName);
    }

    /**
     * Only PRO agents are compared. Five settings are checked in order, and the first difference
     * returns true. Configuration objects are compared through their own equals, and the boolean
     * flags are boxed for Objects.equals.
     */
    public static boolean isNeedToSendIntegrationObjectAnalyzerNotification(Agent agent, Agent existedAgent) {
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return false;
        }
        if (!Objects.equals(
            agent.getDeserializedAdditionalData().isUseProMessagesRetrievingWayPerScenario(),
            existedAgent.getDeserializedAdditionalData().isUseProMessagesRetrievingWayPerScenario()
        )) {
            return true;
        }
        if (!Objects.equals(
            agent.getDeserializedAdditionalData().getProMessagesRetrievingWay(),
            existedAgent.getDeserializedAdditionalData().getProMessagesRetrievingWay()
        )) {
            return true;
        }
        if (!Objects.equals(
            agent.getDeserializedAdditionalData().getGlobalIcoLoggingConfiguration(),
            existedAgent.getDeserializedAdditionalData().getGlobalIcoLoggingConfiguration()
        )) {
            return true;
        }
        if (!Objects.equals(
            agent.getDeserializedAdditionalData().getGlobalIcoStagingConfiguration(),
            existedAgent.getDeserializedAdditionalData().getGlobalIcoStagingConfiguration()
        )) {
            return true;
        }
        return !Objects.equals(
            agent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate(),
            existedAgent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate()
        );
    }

    /**
     * Applies only to CPI agents with API Management access enabled.
     */
    private static void validateApiMgmtAccessFields(Agent.AdditionalData additionalData) {
        if (!additionalData.isEnableApiMgmtAccess()) {
            return;
        }
        // With basic authentication the API Management OAuth settings are not needed
        if (AuthenticationType.BASIC.equals(additionalData.getAuthenticationType())) {
            return;
        }
        // Apart from BASIC, any authentication type, null included, requires all four values.
        Assert.isTrue(StringUtils.isNotBlank(additionalData.getApiMgmtPublicApiUrl()),
            "API Management Public API Url must not be empty when API Management access is enabled");
        Assert.isTrue(StringUtils.isNotBlank(additionalData.getApiMgmtPublicApiClientId()),
            "API Management Client Id must not be empty when API Management access is enabled");
        Assert.isTrue(StringUtils.isNotBlank(additionalData.getApiMgmtPublicApiClientSecret()),
            "API Management Client Secret must not be empty when API Management access is enabled");
        // This token url is the same field the Cloud Foundry rules check, so one value serves both
        // features.
        Assert.isTrue(StringUtils.isNotBlank(additionalData.getOauthUrl()),
            "OAuth token url must not be empty when API Management access is enabled");
    }
}
