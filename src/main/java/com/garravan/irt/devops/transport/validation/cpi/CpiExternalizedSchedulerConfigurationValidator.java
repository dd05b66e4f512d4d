/*
 * Adds a warning to each source CPI IFlow transport item whose current transport configuration has
 * externalized parameters of type 'custom:schedule'. The public method goes through the
 * transport's items and looks each one up by its id in the caller's map of optional
 * configurations. It pulls the external configuration parameters from each configuration and keeps
 * those whose metadata passes the private schedule check. The names that match are joined into one
 * warning per item. The method returns nothing: its only effect is adding warnings to the items'
 * deserialized additional data.
 */
package com.garravan.irt.devops.transport.validation.cpi;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * <p>
 * Public API does not reliably support updating the value of externalized parameters of type 'custom:schedule'.
 * Not all serialized value formats are accepted by the endpoint.
 * For parameters of the Basic schedule type configuration is not supported at all
 * (for example `simple.repeat --tz=Etc/GMT` fails with HTTP 500 'Index 4 out of bounds for length 1').
 * Considering all the peculiarities of this API, simply add a warning that the scheduler configuration of the
 * transported IFlow might not be transported properly, and suggest verifying and manually adjusting it on the
 * target system after the transport.
 * </p>
 */
@Slf4j
@Service
public class CpiExternalizedSchedulerConfigurationValidator {

    /**
     * The single %s takes the matching parameter names joined with ", "; for example the names
     * Timer and Poll give "[Timer, Poll]" in the message.
     */
    static final String WARNING_MESSAGE_TEMPLATE = "IFlow has an externalized parameter(s) [%s] of type 'custom:schedule'. " +
            "Public API does not reliably support updating such parameters - " +
            "not all serialized value formats are accepted by the endpoint, " +
            "and configuration of the Basic schedule type is not supported at all " +
            "(for example a value such as 'simple.repeat --tz=Etc/GMT' fails with HTTP 500 'Index 4 out of bounds for length 1'). " +
            "Some combinations may transport successfully, while others will fail. " +
            "Please verify the scheduler configuration on the target system after transport " +
            "and update the configuration manually directly on the target object if needed.";

    /**
     * The map is keyed by source transport item id, and an empty Optional means the item has no
     * current transport configuration to inspect.
     */
    public void validatePresenceOfExternalizedSchedulerConfiguration(
            Transport transport,
            Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap
    ) {
        log.debug("#validatePresenceOfExternalizedSchedulerConfiguration: transport={}", transport.getName());

        for (TransportItem transportItem : transport.getTransportItems()) {
            // Only source items are looked up in the map, so all other items are skipped before
            // any lookup.
            if (!transportItem.isSourceTransportItem()) {
                continue;
            }
            if (!TrackedObjectType.CPI_IFLOW.equals(transportItem.getTrackedObject().getObjectType())) {
                continue;
            }

            Optional<CurrentTransportConfiguration> currentTransportConfigurationOpt =
                    sourceTransportItemIdToTransportConfigurationMap.get(transportItem.getId());
            // With no current configuration there is nothing to scan, so the item gets no warning.
            if (currentTransportConfigurationOpt.isEmpty()) {
                continue;
            }

            TransportConfigurationData transportConfigurationData =
                    currentTransportConfigurationOpt.get().getTransportConfigurationData();
            List<TransportConfigurationParameterData> externalConfigurationParameters =
                    CpiIflowTransportConfigurationData.extractExternalConfigurationParameters(transportConfigurationData);
            // A null parameter list is treated the same as an IFlow without externalized
            // parameters.
            if (externalConfigurationParameters == null) {
                continue;
            }

            // A parameter's metadata may be null or of another metadata type; the predicate
            // rejects both instead of failing, so only CPI IFlow metadata flagged as custom
            // schedule contributes names.
            List<String> matchingParameterNames = externalConfigurationParameters.stream()
                    .map(TransportConfigurationParameterData::getTransportConfigurationParameterMetadata)
                    .filter(CpiExternalizedSchedulerConfigurationValidator::hasCustomScheduleDataType)
                    .map(TransportConfigurationParameterMetadata::getParameterName)
                    .toList();

            // At most one warning is added per item, and only when at least one schedule parameter
            // was found.
            if (!matchingParameterNames.isEmpty()) {
                transportItem.getDeserializedAdditionalData().getValidationWarnings().add(
                        String.format(WARNING_MESSAGE_TEMPLATE, String.join(", ", matchingParameterNames))
                );
            }
        }
    }

    /**
     * The type check has to come before the cast, because casting metadata of any other type would
     * throw ClassCastException.
     */
    private static boolean hasCustomScheduleDataType(TransportConfigurationParameterMetadata metadata) {
        if (metadata == null) {
            return false;
        }
        if (!TransportConfigurationParameterMetadataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA.equals(metadata.getType())) {
            return false;
        }
        return ((CpiIflowTransportConfigurationParameterMetadata) metadata).hasCustomScheduleDataType();
    }
}
