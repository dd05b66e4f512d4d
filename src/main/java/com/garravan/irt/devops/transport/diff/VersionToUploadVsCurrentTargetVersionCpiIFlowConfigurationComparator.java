/*
 * Compares the external configuration parameters an iflow would get from its transport
 * configuration with those currently set on the target system, as a JSON diff report. Both sides
 * are sorted by parameter key and written with the same pretty printer. Because of this, the same
 * parameters in a different order give identical bytes and no diff. Any failure while fetching
 * from the target is logged and turns the old side into null. A Jackson failure while serialising
 * the new side becomes an ApplicationException.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectWriter;

@Component
@Slf4j
@RequiredArgsConstructor
public class VersionToUploadVsCurrentTargetVersionCpiIFlowConfigurationComparator implements TransportItemComparator<DiffReport> {

    /**
     * One mapper writes both sides, so formatting differences cannot show up as changes.
     */
    private final ObjectMapper jsonObjectMapper;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;
    private final RequestContextCreationService requestContextCreationService;

    @Override
    public DiffReport compare(CompareObjectsRequest compareObjectsRequest,
                              TransportEntitiesContext transportEntitiesContext,
                              boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);
        try {
            TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
            Landscape landscape = transportEntitiesContext.getLandscape();

            // The target iflow id is only used to fetch the target's current configuration. The
            // new side is built from the transport configuration instead.
            String newIflowId = CpiTransportConfigurationUtils.createNewTechnicalName(
                    sourceTrackedObject.getName(),
                    transportEntitiesContext.getTargetLandscapeItem(),
                    sourceTrackedObject.getObjectType(),
                    sourceTrackedObject.isConfigureOnlyContent(),
                    landscape
            );

            // The new side is built first; a Jackson error here skips the target fetch and goes to
            // the catch below.
            byte[] newVersion = loadExternalConfigurationToUpload(transportEntitiesContext, landscape);
            // This call never throws. It returns null when the target could not be read.
            byte[] existingVersion = loadExistingExternalConfigurationFromTargetSystemIfPossible(transportEntitiesContext, newIflowId);

            // The existing version is passed as the old side and the new version as the new side,
            // both compared as JSON.
            return trackedObjectsComparisonServiceFacade.compareAndBuildReport(existingVersion, newVersion, FileType.JSON);
        } catch (JacksonException ex) {
            throw new ApplicationException("Error occurred during comparison of iflow configuration: the version to upload vs current target version", ex);
        }
    }

    /**
     * Gets the merged stored-or-current transport configuration for the source object and the
     * target item. It then pulls out the external configurations meant for the target and
     * serialises them as sorted, pretty-printed JSON.
     */
    private byte[] loadExternalConfigurationToUpload(TransportEntitiesContext transportEntitiesContext, Landscape landscape) throws JacksonException {
        // The organization is taken from the landscape, not from the tracked object.
        CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getMergedStoredOrCurrentTransportConfiguration(
                transportEntitiesContext.getSourceTrackedObject(),
                transportEntitiesContext.getSourceLandscapeItem(),
                transportEntitiesContext.getTargetLandscapeItem(),
                transportEntitiesContext.getSourceTransportItem(),
                TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA,
                true,
                landscape.getOrganizationId()
        );
        List<CpiExternalConfiguration> cpiExternalConfigurations = CpiTransportConfigurationUtils.getCpiExternalConfigurations(
                transportEntitiesContext.getTargetLandscapeItem(),
                currentTransportConfiguration
        );
        // Sorts in place, so the returned list must be mutable. Keys "b" and "a" end up as ["a",
        // "b"]. A null key makes String comparison throw NullPointerException, which the Jackson
        // catch in compare does not handle.
        cpiExternalConfigurations.sort(
                Comparator.comparing(CpiExternalConfiguration::parameterKey)
        );
        ObjectWriter objectWriter = jsonObjectMapper.writerWithDefaultPrettyPrinter();
        return objectWriter.writeValueAsBytes(cpiExternalConfigurations);
    }

    /**
     * Fetches the target's configurations for the derived iflow id through a request context for
     * the target agent. Then it sorts and serialises them the same way as the new side.
     */
    private byte[] loadExistingExternalConfigurationFromTargetSystemIfPossible(TransportEntitiesContext transportEntitiesContext,
                                                                               String newIflowId) {
        // Stays null if the fetch, sort or write fails.
        byte[] existingVersion = null;
        try {
            List<CpiExternalConfiguration> existingCpiExternalConfigurations = cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(
                    requestContextCreationService.createRequestContext(transportEntitiesContext.getTargetAgent()),
                    newIflowId
            );
            existingCpiExternalConfigurations.sort(
                    Comparator.comparing(CpiExternalConfiguration::parameterKey)
            );
            ObjectWriter objectWriter = jsonObjectMapper.writerWithDefaultPrettyPrinter();
            existingVersion = objectWriter.writeValueAsBytes(existingCpiExternalConfigurations);
        } catch (Exception ex) {
            log.warn(String.format(
                    "Couldn't fetch existing cpi external configurations for IFlow %s on agent system %s: %s",
                    newIflowId,
                    transportEntitiesContext.getTargetAgent().getSystemId(),
                    ExceptionUtils.getRootCause(ex)
            ));
        }
        return existingVersion;
    }
}
