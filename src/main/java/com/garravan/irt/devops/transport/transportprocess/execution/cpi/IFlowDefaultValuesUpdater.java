package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.event.Level;
import org.springframework.stereotype.Component;

/**
 * Sets the externalized parameter default values of a CPI IFlow that is transported to an Edge Integration Cell runtime from the
 * {@link com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration} entries of the transport configuration.
 *
 * <p>Only {@code parameters.prop} of the bundled model is rewritten; {@code iflow_default_parameters.properties} is never touched.
 */
@Component
public class IFlowDefaultValuesUpdater {

    private static final String PARAMETERS_PROP_FILE_NAME = "parameters.prop";
    private static final String CLOUD_INTEGRATION_PROFILE_ID = "iflmap";
    private static final String EDGE_PROFILE_ID_PREFIX = "edge-";

    private static final int MAX_LOGGED_PARAMETER_KEYS_LENGTH = 1000;

    /**
     * Sets external parameter default values of the given IFlow that is transported to an Edge Integration Cell runtime.
     *
     * @param iFlowModel          the bundled model of the IFlow, its files are updated in place
     * @param defaultValuesToApply the transport configuration default values parsed for the given IFlow
     * @param targetAgent         the agent of the system the IFlow is transported to, Edge Integration Cell runtime configuration of this agent
     *                            is consulted
     * @param progressLogger      logs the outcome to the execution
     * @return true when the bundled model of the IFlow has been updated
     */
    public boolean updateDefaultValuesIfNecessary(
        final IFlowModel iFlowModel,
        final DefaultValuesToApply defaultValuesToApply,
        final Agent targetAgent,
        final ProgressLogger progressLogger
    ) {
        // An empty or null list means the transport configuration sets nothing for this IFlow, so
        // nothing is logged.
        final List<CpiExternalConfiguration> cpiExternalConfigurations = defaultValuesToApply.cpiExternalConfigurations();
        if (CollectionUtils.isEmpty(cpiExternalConfigurations)) {
            return false;
        }
        final String iFlowTechnicalName = iFlowModel.getTechnicalName();
        final String sapProfileIdForTarget = defaultValuesToApply.sapProfileIdResolvedForTarget();
        // Only Edge profiles known to the target agent are rewritten; a blank profile is reported
        // as the Cloud Integration profile in the log.
        if (!resolvesToEdgeRuntimeOnTarget(sapProfileIdForTarget, targetAgent)) {
            progressLogger.logProgress(String.format(
                "Default values of IFlow %s are left untouched: its runtime profile '%s' is not an Edge Integration Cell runtime configured on the target system",
                iFlowTechnicalName,
                StringUtils.defaultIfBlank(sapProfileIdForTarget, CLOUD_INTEGRATION_PROFILE_ID)
            ));
            return false;
        }
        final String parametersProp = iFlowModel.getIFlowModelFiles().getParametersProp();
        // Without a parameters.prop there are no keys to match, since updateParametersProp only
        // changes keys already present.
        if (StringUtils.isBlank(parametersProp)) {
            progressLogger.logProgress(Level.WARN, String.format(
                "Default values of IFlow %s can't be set from the transport configuration: its bundled model declares no externalized parameters",
                iFlowTechnicalName
            ));
            return false;
        }
        final Optional<ParametersPropUpdate> parametersPropUpdate = updateParametersProp(parametersProp, cpiExternalConfigurations);
        // Empty means no key matched or every matched value was already equal, so the model is
        // left as is and reports false.
        if (parametersPropUpdate.isEmpty()) {
            progressLogger.logProgress(String.format(
                "Default values of IFlow %s already match the transport configuration, its bundled model is not updated",
                iFlowTechnicalName
            ));
            return false;
        }
        final List<String> updatedParameterKeys = parametersPropUpdate.get().updatedParameterKeys();
        // The rewritten content is stored as UTF-8 bytes under parameters.prop, replacing the
        // resource of that name in the model.
        IFlowModelParser.replaceResource(
            iFlowModel,
            PARAMETERS_PROP_FILE_NAME,
            parametersPropUpdate.get().content().getBytes(StandardCharsets.UTF_8)
        );
        progressLogger.logProgress(String.format(
            "Default values of %d externalized parameter(s) of IFlow %s have been set from the transport configuration for the Edge runtime '%s': %s",
            updatedParameterKeys.size(),
            iFlowTechnicalName,
            sapProfileIdForTarget,
            StringUtils.abbreviate(String.join(", ", updatedParameterKeys), MAX_LOGGED_PARAMETER_KEYS_LENGTH)
        ));
        return true;
    }

    /**
     * Whether the given runtime profile is an Edge profile ({@code edge-} followed by a runtime location id) whose runtime location is
     * configured as an Edge Integration Cell on the given target agent.
     */
    public static boolean resolvesToEdgeRuntimeOnTarget(final String sapProfileIdResolvedForTarget, final Agent targetAgent) {
        // A null profile fails this check, so it never reaches the agent lookup.
        if (!StringUtils.startsWith(sapProfileIdResolvedForTarget, EDGE_PROFILE_ID_PREFIX)) {
            return false;
        }
        // For example, "edge-abc" gives runtime location id "abc", which must have Edge
        // Integration Cell settings on the agent.
        final String runtimeLocationId = StringUtils.removeStart(sapProfileIdResolvedForTarget, EDGE_PROFILE_ID_PREFIX);
        return targetAgent != null && targetAgent.getEdgeIntegrationCellSettingsByRuntimeLocationId(runtimeLocationId) != null;
    }

    /**
     * Assigns configured default values to the values of the matching externalized parameter keys of the given {@code parameters.prop}.
     *
     * <p>Keys that are not present in the bundled model are skipped, a missing configured value is written as an empty string, and keys
     * whose value already equals the configured one are not reported as updated. Returns empty when nothing changed.
     *
     * <p>The generation timestamp comment written by {@link Properties#store} is dropped from the result.
     */
    public static Optional<ParametersPropUpdate> updateParametersProp(
        final String parametersProp,
        final List<CpiExternalConfiguration> cpiExternalConfigurations
    ) {
        final Properties defaultValues = loadProperties(parametersProp);
        final List<String> updatedParameterKeys = new ArrayList<>();
        for (CpiExternalConfiguration cpiExternalConfiguration : cpiExternalConfigurations) {
            final String parameterKey = cpiExternalConfiguration.parameterKey();
            // Only keys already declared in the bundled model are set; configured keys the IFlow
            // doesn't declare are never added.
            if (parameterKey == null || !defaultValues.containsKey(parameterKey)) {
                continue;
            }
            // A null configured value becomes "", which also lets an existing empty value count as
            // unchanged below.
            final String newValue = StringUtils.defaultString(cpiExternalConfiguration.parameterValue());
            if (Objects.equals(defaultValues.getProperty(parameterKey), newValue)) {
                continue;
            }
            defaultValues.setProperty(parameterKey, newValue);
            // If a key is configured twice with different values, the last one is written and the
            // key is listed twice.
            updatedParameterKeys.add(parameterKey);
        }
        if (updatedParameterKeys.isEmpty()) {
            return Optional.empty();
        }
        // Properties keeps no order, so the stored content may list keys in a different order than
        // the input and drops its comments.
        return Optional.of(new ParametersPropUpdate(storeProperties(defaultValues), updatedParameterKeys));
    }

    private static Properties loadProperties(final String parametersProp) {
        final Properties properties = new Properties();
        try {
            // Reading from a StringReader does not do real I/O; the catch covers the checked
            // exception that Properties.load declares.
            properties.load(new StringReader(parametersProp));
        } catch (IOException ex) {
            throw new ApplicationException("Couldn't parse parameters.prop of the IFlow bundled model: " + ex.getMessage(), ex);
        }
        return properties;
    }

    private static String storeProperties(final Properties defaultValues) {
        final StringWriter parametersPropWriter = new StringWriter();
        try {
            // A null comment means store writes only the date line as a header, which is removed
            // below.
            defaultValues.store(parametersPropWriter, null);
        } catch (IOException ex) {
            throw new ApplicationException("Couldn't write parameters.prop of the IFlow bundled model: " + ex.getMessage(), ex);
        }
        return removeGenerationTimestampComment(parametersPropWriter.toString());
    }

    private static String removeGenerationTimestampComment(final String storedProperties) {
        // Only a leading '#' line is dropped; store always writes the date comment first, so
        // parameter lines stay.
        if (!storedProperties.startsWith("#")) {
            return storedProperties;
        }
        final int endOfFirstLine = storedProperties.indexOf('\n');
        // A single comment line with no newline means there were no properties, so the result is
        // empty.
        return endOfFirstLine < 0 ? "" : storedProperties.substring(endOfFirstLine + 1);
    }

    /**
     * The external parameter default values of an IFlow parsed from the transport configuration and the runtime profile the IFlow resolves to
     * on the target system of the transport.
     *
     * @param cpiExternalConfigurations     the external parameter default values to apply
     * @param sapProfileIdResolvedForTarget the CPI runtime profile id of the IFlow resolved for the target landscape item, may be {@code null}
     */
    public record DefaultValuesToApply(
        List<CpiExternalConfiguration> cpiExternalConfigurations,
        String sapProfileIdResolvedForTarget
    ) {

        /**
         * Shared instance with no values; updateDefaultValuesIfNecessary returns false for it
         * without logging.
         */
        public static final DefaultValuesToApply NONE = new DefaultValuesToApply(Collections.emptyList(), null);

        public static DefaultValuesToApply from(
            final CurrentTransportConfiguration currentTransportConfiguration,
            final String targetLandscapeItemId
        ) {
            return new DefaultValuesToApply(
                CpiTransportConfigurationUtils.getCpiExternalConfigurationsToApplyAsDefaultValues(currentTransportConfiguration, targetLandscapeItemId),
                CpiTransportConfigurationUtils.findSapProfileIdResolvedForTarget(currentTransportConfiguration, targetLandscapeItemId)
            );
        }

        /**
         * Checks only the configuration list, not the profile id, matching the first check in
         * updateDefaultValuesIfNecessary.
         */
        public boolean isEmpty() {
            return CollectionUtils.isEmpty(cpiExternalConfigurations);
        }
    }

    /**
     * The result of updating a {@code parameters.prop}, the new content and the keys whose values were actually changed.
     */
    public record ParametersPropUpdate(String content, List<String> updatedParameterKeys) {}
}
