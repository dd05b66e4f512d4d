package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.retriever;

import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.entity.tags.CustomTag;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

/**
 * Reads the custom tags of a Cloud Integration package from the agent's tenant.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CustomTagsRetriever {

    private final IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * The package's custom tags with their values; an empty list when the package has none or
     * they can't be read (the package is still synchronized).
     */
    public List<CustomTag> getCustomTags(String packageTechnicalName, Agent agent) {
        if (packageTechnicalName == null) {
            return new ArrayList<>();
        }
        try {
            return new ArrayList<>(integrationPackageCustomTagsClient.getCustomTags(
                requestContextCreationService.createRequestContext(agent),
                packageTechnicalName
            ));
        } catch (Exception ex) {
            log.warn("Couldn't read custom tags of package {} (agent {}): {}", packageTechnicalName, agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex));
            return new ArrayList<>();
        }
    }
}
