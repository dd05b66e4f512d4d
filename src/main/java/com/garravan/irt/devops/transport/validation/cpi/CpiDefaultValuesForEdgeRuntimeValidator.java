package com.garravan.irt.devops.transport.validation.cpi;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.IFlowDefaultValuesUpdater.DefaultValuesToApply;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import static com.garravan.irt.devops.transport.transportprocess.execution.cpi.IFlowDefaultValuesUpdater.resolvesToEdgeRuntimeOnTarget;

/**
 * <p>
 * The landscape option "Set Transport Configuration as 'Default Values' for Edge runtime" makes the transport
 * write the transported configuration of the externalized parameters of every IFlow deployed to an
 * Edge Integration Cell runtime into the target IFlow model as the 'Default Value' of the corresponding parameter.
 * On the target the distinction between 'Default Value' and 'Configured Value' is lost - the transported values
 * appear in the 'Default' section.
 * </p>
 * <p>
 * The transported values are taken from the current transport configuration of the source transport item.
 * Parameters set to 'Inherit from target' are the exception: the transport does not change their value on the
 * target system, so the 'Default Value' of such a parameter comes from the transported IFlow model as usual.
 * Scheduler parameters (custom:schedule) are left out as well: a schedule is stored in one format as a
 * 'Default Value' and in another one as a 'Configured Value', so writing the configured schedule into the
 * default values would break the IFlow.
 * The feature is a temporary workaround for Edge Integration Cell, whose configuration is not exposed by the
 * Public API as it stands today and can therefore be neither read nor written.
 * Whether the option can actually take effect cannot be checked either: for the same reason it can't be verified
 * whether the target object already holds configured values for the Edge runtime. If it does, these configured values
 * take precedence over the default values on the actual IFlow runtime, and this transport will not change the
 * values the IFlow actually runs with - they have to be adjusted directly on the target system.
 * This validator always adds the corresponding warning regardless of whether such configuration currently exists.
 * </p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiDefaultValuesForEdgeRuntimeValidator {

    static final String WARNING_MESSAGE = "Transport configuration values of this IFlow will be written into the target IFlow model " +
            "as 'Default Value' of its externalized parameters, because the landscape option " +
            "'Set Transport Configuration as 'Default Values' for Edge runtime' is enabled " +
            "and the IFlow runs on an Edge Integration Cell runtime. " +
            "On the target the separation between 'Default Value' and 'Configured Value' is lost - " +
            "the transported values appear in the 'Default' section. " +
            "Parameters set to 'Inherit from target' are left out, since the transport does not change their value on the target: " +
            "their 'Default Value' comes from the transported IFlow model as usual. " +
            "Scheduler parameters (of type 'custom:schedule') are left out as well: " +
            "a schedule is stored in one format as a 'Default Value' and in another one as a 'Configured Value', " +
            "so writing the configured schedule into the default values would break the IFlow. " +
            "Their 'Default Value' also comes from the transported IFlow model. " +
            "It is a temporary workaround for Edge Integration Cell, " +
            "whose configuration is not exposed by the Public API as it stands today and can therefore be neither read nor written. " +
            "For the same reason it can't be checked whether the target object already holds configured values for the Edge runtime: " +
            "if it does, they take precedence over the default values and this transport will not change the values the IFlow actually runs with - " +
            "they have to be adjusted directly on the target system.";

    private final AgentDao agentDao;

    /**
     * Adds WARNING_MESSAGE to every source IFlow item whose transported configuration would be
     * written as default values on an Edge runtime target. Each entry of the map is expected to be
     * a non-null Optional for every source item id; a missing key would make the later
     * get(...).map(...) throw.
     */
    public void validateThatDefaultValuesWillBeSetForEdgeRuntime(
            Transport transport,
            Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap
    ) {
        log.debug("#validateThatDefaultValuesWillBeSetForEdgeRuntime: transport={}", transport.getName());

        // When the landscape option is off, nothing is written into default values, so no item
        // gets the warning.
        if (!transport.getDeserializedAdditionalData().isSetTransportConfigurationAsDefaultValuesForEdgeRuntime()) {
            return;
        }

        // With import of IFlow configuration only, the IFlow model is not transported, so there is
        // no target model to write default values into.
        if (transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {
            return;
        }

        // Only the first target landscape item is considered; its agent decides below whether the
        // resolved profile is an Edge runtime.
        Agent targetAgent = agentDao.getByIdAndOrganizationId(
                transport.getLandscape().getFirstTargetLandscapeItem().getAgentId(),
                transport.getOrganizationId()
        );
        String targetLandscapeItemId = transport.getLandscape().getFirstTargetLandscapeItem().getId();

        for (TransportItem transportItem : transport.getTransportItems()) {
            if (!transportItem.isSourceTransportItem()) {
                continue;
            }
            // Only IFlows have externalized parameters that could be turned into default values.
            if (!TrackedObjectType.CPI_IFLOW.equals(transportItem.getTrackedObject().getObjectType())) {
                continue;
            }
            // Configure-only content does not transport the IFlow model, so its default values
            // stay unchanged.
            if (transportItem.getTrackedObject().isConfigureOnlyContent()) {
                continue;
            }

            // An empty Optional means the item has no current transport configuration; NONE then
            // counts as nothing to apply.
            DefaultValuesToApply defaultValuesToApply = sourceTransportItemIdToTransportConfigurationMap
                    .get(transportItem.getId())
                    .map(currentTransportConfiguration -> DefaultValuesToApply.from(
                            currentTransportConfiguration,
                            targetLandscapeItemId
                    ))
                    .orElse(DefaultValuesToApply.NONE);

            // If nothing is left to apply, for example when all parameters inherit from target or
            // are schedules, there is no reason to warn.
            if (defaultValuesToApply.isEmpty()) {
                continue;
            }

            // The warning is added whenever the target resolves to Edge, without checking for
            // existing configured values, which cannot be read.
            if (resolvesToEdgeRuntimeOnTarget(defaultValuesToApply.sapProfileIdResolvedForTarget(), targetAgent)) {
                transportItem.getDeserializedAdditionalData().getValidationWarnings().add(WARNING_MESSAGE);
            }
        }
    }
}
