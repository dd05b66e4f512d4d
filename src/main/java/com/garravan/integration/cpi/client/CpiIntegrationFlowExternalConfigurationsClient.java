package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;

import java.util.List;
import java.util.Map;

import org.springframework.web.client.HttpClientErrorException;

import tools.jackson.databind.JsonNode;

/**
 * The externalized parameters of integration flows
 * (/api/v1/IntegrationDesigntimeArtifacts(...)/Configurations) and of deployed artifacts.
 */
public class CpiIntegrationFlowExternalConfigurationsClient extends AbstractCpiClient {

    public CpiIntegrationFlowExternalConfigurationsClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    /**
     * The externalized parameters of the iFlow; none for an iFlow the tenant no longer has (its 404).
     */
    public List<CpiExternalConfiguration> getCpiExternalConfigurations(RequestContext requestContext, String iflowTechnicalName) {
        try {
            return readODataResults(executeGet(requestContext, String.format("%s/IntegrationDesigntimeArtifacts(Id='%s',Version='active')/Configurations",
                API, encode(iflowTechnicalName))), CpiIntegrationFlowExternalConfigurationsClient::toConfiguration);
        } catch (ClientIntegrationException ex) {
            if (ex.getCause() instanceof HttpClientErrorException.NotFound) {
                return List.of();
            }
            throw ex;
        }
    }

    /**
     * The externalized parameters the deployed runtime artifact runs with.
     */
    public List<CpiExternalConfiguration> getDeployedArtifactExternalizedProperties(RequestContext requestContext, String runtimeArtifactId) {
        return readODataResults(executeGet(requestContext, String.format("%s/IntegrationRuntimeArtifacts('%s')/Configurations",
            API, encode(runtimeArtifactId))), CpiIntegrationFlowExternalConfigurationsClient::toConfiguration);
    }

    /**
     * Sets each parameter's value (PUT per ParameterKey).
     */
    public void uploadCpiExternalConfiguration(RequestContext requestContext, String iflowTechnicalName, List<CpiExternalConfiguration> configurations) {
        for (CpiExternalConfiguration configuration : configurations) {
            executePut(requestContext, String.format("%s/IntegrationDesigntimeArtifacts(Id='%s',Version='active')/$links/Configurations('%s')",
                    API, encode(iflowTechnicalName), encode(configuration.parameterKey())),
                Map.of("ParameterValue", configuration.parameterValue() == null ? "" : configuration.parameterValue(),
                    "DataType", configuration.dataType() == null ? "xsd:string" : configuration.dataType()));
        }
    }

    private static CpiExternalConfiguration toConfiguration(JsonNode node) {
        return new CpiExternalConfiguration(text(node, "ParameterKey"), text(node, "ParameterValue"), text(node, "DataType"), text(node, "Description"));
    }
}
