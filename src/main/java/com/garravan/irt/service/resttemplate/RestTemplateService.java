/*
 * Removes the cached REST template wrappers and CSRF tokens tied to an agent. Keys are built from
 * the agent id and a runtime location id. Both public methods first clear the keys for each edge
 * integration cell's runtime location, then the agent-level keys built with a null location, and
 * finally the bare agent id. Wrapper cleanup also clears the integration suite URL key and the API
 * management key, while CSRF cleanup handles only the OAuth and basic-authentication keys.
 */
package com.garravan.irt.service.resttemplate;

import com.garravan.integration.common.client.CsrfTokenHolder;
import com.garravan.integration.common.client.RestTemplateWrapperHolder;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.MessageSendingUtils;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Agent.EdgeIntegrationCellSettings;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class RestTemplateService {

    /**
     * deleteCsrfTokens removes tokens from this holder instance.
     */
    private final CsrfTokenHolder csrfTokenHolder = new CsrfTokenHolder();

    /**
     * A null or empty cell settings set skips the per-location loop, but the agent-level keys are
     * still removed.
     */
    public void deleteRestTemplateWrappersWithAuthInterceptor(Agent agent) {
        Set<EdgeIntegrationCellSettings> edgeIntegrationCellSettingsCollection = agent.getDeserializedAdditionalData().getEdgeIntegrationCellSettings();
        if (CollectionUtils.isNotEmpty(edgeIntegrationCellSettingsCollection)) {
            for (EdgeIntegrationCellSettings edgeIntegrationCellSettings : edgeIntegrationCellSettingsCollection) {
                String keyForOauth = MessageSendingUtils.buildKeyForMessageSendingUsingOAuthAuthentication(
                    agent.getId(),
                    edgeIntegrationCellSettings.getRuntimeLocationId());
                String keyForBasic = MessageSendingUtils.buildKeyForMessageSendingUtilsBasicAuthentication(
                    agent.getId(),
                    edgeIntegrationCellSettings.getRuntimeLocationId());
                String keyForIntegrationSuiteUrl = RequestContext.buildKeyForWebApiRequestsWithIntegrationSuiteUrl(
                    agent.getId(),
                    edgeIntegrationCellSettings.getRuntimeLocationId());
                // Removes the three location-specific keys for this cell.
                deleteRestTemplateEntries(keyForOauth, keyForBasic, keyForIntegrationSuiteUrl);
            }
        }
        String keyForOauth = MessageSendingUtils.buildKeyForMessageSendingUsingOAuthAuthentication(
            agent.getId(),
            null);
        String keyForBasic = MessageSendingUtils.buildKeyForMessageSendingUtilsBasicAuthentication(
            agent.getId(),
            null);
        String keyForIntegrationSuiteUrl = RequestContext.buildKeyForWebApiRequestsWithIntegrationSuiteUrl(
            agent.getId(),
            null);
        String keyForApiMgmtAccess = RequestContextCreationService.buildRestTemplateWrapperKeyForApiMgmtAccess(agent.getId());
        // The raw agent id is included as a key alongside the built ones, so wrappers cached under
        // the plain id are removed as well.
        deleteRestTemplateEntries(keyForOauth, keyForBasic, agent.getId(), keyForIntegrationSuiteUrl, keyForApiMgmtAccess);
    }

    /**
     * Each key is removed from both the interceptor-wrapped singleton store and the plain wrapper
     * store of RestTemplateWrapperHolder, so a wrapper cached under either is dropped.
     */
    public void deleteRestTemplateEntries(String... keys) {
        for (String key : keys) {
            RestTemplateWrapperHolder.deleteRestTemplateWrapperSingletonWithInterceptors(key);
            RestTemplateWrapperHolder.deleteRestTemplateWrapper(key);
        }
    }

    /**
     * Follows the same key order as deleteRestTemplateWrappersWithAuthInterceptor but covers only
     * the OAuth and basic-authentication keys and the bare agent id.
     */
    public void deleteCsrfTokens(Agent agent) {
        Set<EdgeIntegrationCellSettings> edgeIntegrationCellSettingsCollection = agent.getDeserializedAdditionalData().getEdgeIntegrationCellSettings();
        if (CollectionUtils.isNotEmpty(edgeIntegrationCellSettingsCollection)) {
            for (EdgeIntegrationCellSettings edgeIntegrationCellSettings : edgeIntegrationCellSettingsCollection) {
                String keyForOauth = MessageSendingUtils.buildKeyForMessageSendingUsingOAuthAuthentication(
                    agent.getId(),
                    edgeIntegrationCellSettings.getRuntimeLocationId());
                String keyForBasic = MessageSendingUtils.buildKeyForMessageSendingUtilsBasicAuthentication(
                    agent.getId(),
                    edgeIntegrationCellSettings.getRuntimeLocationId());
                deleteCsrfTokensForKeys(keyForOauth, keyForBasic);
            }
        }
        String keyForOauth = MessageSendingUtils.buildKeyForMessageSendingUsingOAuthAuthentication(
            agent.getId(),
            null);
        String keyForBasic = MessageSendingUtils.buildKeyForMessageSendingUtilsBasicAuthentication(
            agent.getId(),
            null);
        deleteCsrfTokensForKeys(keyForOauth, keyForBasic, agent.getId());
    }

    private void deleteCsrfTokensForKeys(String... keys) {
        for (String key : keys) {
            csrfTokenHolder.deleteCsrfToken(key);
        }
    }
}
