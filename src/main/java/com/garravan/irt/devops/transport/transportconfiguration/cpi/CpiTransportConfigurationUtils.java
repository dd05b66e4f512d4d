/*
 * Static helpers for CPI transport configuration. They map a source object's technical and
 * displayed names to a target landscape item's names through the landscape's common name mapping
 * rules, recognise objects that belong to virtual landscape items by naming convention, and read
 * external configuration parameter values for one target item. The two name mappers branch the
 * same way and are combined by getNewTechnicalNameAndNewDisplayedName. Both external configuration
 * getters go through collectCpiExternalConfigurations with different filters, and they and
 * findSapProfileIdResolvedForTarget treat a null current configuration as having no parameters.
 */
package com.garravan.irt.devops.transport.transportconfiguration.cpi;

import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public class CpiTransportConfigurationUtils {

    /**
     * Appended as the closing sentence of the text built by sourceBehindDiscoverContentMessage.
     */
    public static final String PENDING_SOURCE_UPDATE_INSTRUCTION = "Update the source system to the newest version and start the transport again.";

    /**
     * The landscape's source item keeps the name unchanged; a null item never counts as the
     * source. A binary landscape maps either to discovery content names (configure-only content)
     * or by object type alone, while any other landscape maps per landscape item, so a null item
     * reaches the rules there.
     */
    public static String createNewTechnicalName(
        String technicalName, LandscapeItem landscapeItem, TrackedObjectType objectType,
        boolean isConfigureOnlyContent, Landscape landscape
    ) {
        if (landscapeItem != null && landscapeItem.getId().equals(landscape.getSourceLandscapeItem().getId())) {
            return technicalName;
        }
        ParameterMappingRules parameterMappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        if (landscape.isBinary()) {
            if (isConfigureOnlyContent) {
                return parameterMappingRules.getDiscoveryContentTechnicalName(technicalName);
            } else {
                return parameterMappingRules.getTargetTechnicalName(technicalName, objectType);
            }
        } else {
            return parameterMappingRules.getTargetTechnicalName(technicalName, null, objectType, landscapeItem);
        }
    }

    /**
     * Mirrors createNewTechnicalName's branching for displayed names, except that the discovery
     * content and binary target rules also receive the object type.
     */
    public static String createNewDisplayedName(
        String displayedName, LandscapeItem landscapeItem, TrackedObjectType objectType,
        boolean isConfigureOnlyContent, Landscape landscape
    ) {
        if (landscapeItem != null && landscapeItem.getId().equals(landscape.getSourceLandscapeItem().getId())) {
            return displayedName;
        }
        ParameterMappingRules parameterMappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        if (landscape.isBinary()) {
            if (isConfigureOnlyContent) {
                return parameterMappingRules.getDiscoveryContentDisplayedName(displayedName, objectType);
            } else {
                return landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules()
                    .getTargetDisplayedName(displayedName, objectType);
            }
        } else {
            return landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules()
                .getTargetDisplayedName(displayedName, objectType, landscapeItem);
        }
    }

    /**
     * Technical and displayed names are mapped independently with the same item, type and flag, so
     * both follow the same branch.
     */
    public static TechnicalNameAndDisplayedName getNewTechnicalNameAndNewDisplayedName(
        String technicalName, String displayedName, LandscapeItem landscapeItem,
        TrackedObjectType objectType, boolean isConfigureOnlyContent, Landscape landscape
    ) {
        String newTechnicalName = createNewTechnicalName(technicalName, landscapeItem, objectType, isConfigureOnlyContent, landscape);
        String newDisplayedName = createNewDisplayedName(displayedName, landscapeItem, objectType, isConfigureOnlyContent, landscape);
        return new TechnicalNameAndDisplayedName(newTechnicalName, newDisplayedName);
    }

    /**
     * Only virtual items are checked, and for each one every tracked object is matched against
     * that item's system description; the set collapses names matched by several items. With
     * system description DEV, package ZDEVOrders, iflow Orders_DEV, resource Map_DEV|x and
     * Orders_DEV iflow configuration all match. Object types without a case here are never
     * collected.
     */
    public static Set<String> getNamesOfVirtualObjects(List<LandscapeItem> landscapeItems, Collection<TrackedObject> trackedObjects) {
        Set<String> namesOfVirtualObjects = new HashSet<>();
        for (LandscapeItem landscapeItem : landscapeItems) {
            if (!landscapeItem.isVirtual()) {
                continue;
            }
            for (TrackedObject trackedObject : trackedObjects) {
                switch (trackedObject.getObjectType()) {
                    case PACKAGE: {
                        if (trackedObject.getName().startsWith(String.format("Z%s", landscapeItem.getSystemDescription()))) {
                            namesOfVirtualObjects.add(trackedObject.getName());
                        }
                        break;
                    }
                    case CPI_IFLOW:
                    case VALUE_MAPPING:
                    case SCRIPT_COLLECTION:
                    case CPI_MESSAGE_MAPPING:
                    case CPI_FUNCTION_LIBRARIES:
                    case CPI_IMPORTED_ARCHIVES: {
                        if (trackedObject.getName().endsWith(String.format("_%s", landscapeItem.getSystemDescription()))) {
                            namesOfVirtualObjects.add(trackedObject.getName());
                        }
                        break;
                    }
                    case MAPPING:
                    case SCRIPT:
                    case ARCHIVE:
                    case SCHEMA:
                    case CPI_FUNC_LIB:
                    case CPI_IMPORTED_ARCHIVE: {
                        // Resource names may carry extra parts after a "|"; only the part before
                        // the first "|" is tested, so Map_DEV|x matches but Map|x_DEV does not.
                        String resourceName = StringUtils.split(trackedObject.getName(), "|")[0];
                        if (resourceName.endsWith(String.format("_%s", landscapeItem.getSystemDescription()))) {
                            namesOfVirtualObjects.add(trackedObject.getName());
                        }
                        break;
                    }
                    case CPI_IFLOW_CONFIGURATION: {
                        if (trackedObject.getName().endsWith(String.format("_%s iflow configuration", landscapeItem.getSystemDescription()))) {
                            namesOfVirtualObjects.add(trackedObject.getName());
                        }
                        break;
                    }
                }
            }
        }
        return namesOfVirtualObjects;
    }

    /**
     * Uses a filter that accepts every parameter, so every parameter with a value for the target
     * item is returned.
     */
    public static List<CpiExternalConfiguration> getCpiExternalConfigurations(
        LandscapeItem targetLandscapeItem,
        CurrentTransportConfiguration currentTransportConfiguration
    ) {
        return collectCpiExternalConfigurations(
            currentTransportConfiguration,
            targetLandscapeItem.getId(),
            parameter -> true
        );
    }

    /**
     * Drops parameters that inherit from the target, the SAP_ProfileId row and custom schedule
     * types; see isWrittenAsDefaultValue.
     */
    public static List<CpiExternalConfiguration> getCpiExternalConfigurationsToApplyAsDefaultValues(
        CurrentTransportConfiguration currentTransportConfiguration,
        String targetLandscapeItemId
    ) {
        return collectCpiExternalConfigurations(
            currentTransportConfiguration,
            targetLandscapeItemId,
            CpiTransportConfigurationUtils::isWrittenAsDefaultValue
        );
    }

    /**
     * Only the first row named SAP_ProfileId is read. The result is null when there is no
     * configuration, no such row, or that row holds no value for the target item.
     */
    public static String findSapProfileIdResolvedForTarget(
        CurrentTransportConfiguration currentTransportConfiguration,
        String targetLandscapeItemId
    ) {
        List<TransportConfigurationParameterData> externalConfigurationParameters =
            extractExternalConfigurationParameters(currentTransportConfiguration);
        if (externalConfigurationParameters == null) {
            return null;
        }
        return externalConfigurationParameters.stream()
            .filter(row -> "SAP_ProfileId"
                .equals(row.getTransportConfigurationParameterMetadata().getParameterName()))
            .findFirst()
            .map(row -> row.getLandscapeItemIdToValue().get(targetLandscapeItemId))
            .orElse(null);
    }

    /**
     * Picks the longest discover package name that equals the package name or is followed in it by
     * a dot. For package a.b.c, candidates a and a.b both match and a.b wins; a.bx does not match
     * a.b because the next character is x. Returns null when nothing matches.
     */
    public static String findMatchingDiscoverPackageTechnicalName(
        Collection<IntegrationPackage> discoverPackages,
        String packageTechnicalName
    ) {
        return discoverPackages.stream()
            .map(IntegrationPackage::getTechnicalName)
            .filter(discoverTechnicalName -> packageTechnicalName.startsWith(discoverTechnicalName)
                && (packageTechnicalName.length() == discoverTechnicalName.length()
                    || packageTechnicalName.charAt(discoverTechnicalName.length()) == '.'))
            .max(Comparator.comparingInt(String::length))
            .orElse(null);
    }

    /**
     * The lead is joined straight to the opening parenthesis with no space added, so a caller that
     * wants a space must end the lead with one.
     */
    public static String sourceBehindDiscoverContentMessage(String lead,
                                                             String sourcePackageVersion,
                                                             String discoverContentVersion) {
        return String.format("%s(source package version %s is behind the latest standard Discover content "
                + "version %s). %s",
                lead,
                sourcePackageVersion,
                discoverContentVersion,
                PENDING_SOURCE_UPDATE_INSTRUCTION);
    }

    /**
     * Builds legacy target names: PACKAGE, Orders, DEV gives ZDEVOrders; CPI_IFLOW or
     * VALUE_MAPPING gives Orders_DEV; any other type throws ApplicationException. These are the
     * same patterns that getNamesOfVirtualObjects recognises for packages and iflows.
     */
    @Deprecated
    public static String createNewTechnicalName(String sourceTechnicalName, TrackedObjectType objectType, String landscapeItemSystemDescription) {
        switch (objectType) {
            case PACKAGE: {
                return String.format("Z%s%s", landscapeItemSystemDescription, sourceTechnicalName);
            }
            case CPI_IFLOW:
            case VALUE_MAPPING: {
                return String.format("%s_%s", sourceTechnicalName, landscapeItemSystemDescription);
            }
            default: {
                throw new ApplicationException("Unexpected object type: " + objectType);
            }
        }
    }

    /**
     * SAP_ProfileId is left out here because findSapProfileIdResolvedForTarget reads it
     * separately; parameters inheriting from the target and custom schedule types are also
     * excluded.
     */
    private static boolean isWrittenAsDefaultValue(CpiIflowTransportConfigurationParameterMetadata parameterMetadata) {
        return !parameterMetadata.isInheritFromTarget()
            && !"SAP_ProfileId".equals(parameterMetadata.getParameterName())
            && !parameterMetadata.hasCustomScheduleDataType();
    }

    /**
     * Every row's metadata must be CPI iflow parameter metadata, or the cast throws
     * ClassCastException. Rows rejected by the filter or holding no value for the target item are
     * skipped, while empty-string values are kept. Each call returns a new mutable list, empty
     * when there is no configuration.
     */
    private static List<CpiExternalConfiguration> collectCpiExternalConfigurations(
        CurrentTransportConfiguration currentTransportConfiguration,
        String targetLandscapeItemId,
        Predicate<CpiIflowTransportConfigurationParameterMetadata> parameterFilter
    ) {
        List<TransportConfigurationParameterData> externalConfigurationParameters =
            extractExternalConfigurationParameters(currentTransportConfiguration);
        if (externalConfigurationParameters == null) {
            return new ArrayList<>();
        }

        List<CpiExternalConfiguration> cpiExternalConfigurations = new ArrayList<>();
        for (TransportConfigurationParameterData row : externalConfigurationParameters) {
            CpiIflowTransportConfigurationParameterMetadata transportConfigurationParameterMetadata =
                (CpiIflowTransportConfigurationParameterMetadata) row.getTransportConfigurationParameterMetadata();
            if (!parameterFilter.test(transportConfigurationParameterMetadata)) {
                continue;
            }
            Map<String, String> landscapeItemIdToValue = row.getLandscapeItemIdToValue();
            String value = landscapeItemIdToValue.get(targetLandscapeItemId);
            if (value != null) {
                cpiExternalConfigurations.add(new CpiExternalConfiguration(
                    transportConfigurationParameterMetadata.getParameterName(),
                    value,
                    transportConfigurationParameterMetadata.getDataType(),
                    transportConfigurationParameterMetadata.getDescription()
                ));
            }
        }
        return cpiExternalConfigurations;
    }

    /**
     * Returns null for a null configuration; every caller checks for null before using the rows.
     */
    private static List<TransportConfigurationParameterData> extractExternalConfigurationParameters(
        CurrentTransportConfiguration currentTransportConfiguration
    ) {
        return currentTransportConfiguration == null
            ? null
            : CpiIflowTransportConfigurationData.extractExternalConfigurationParameters(
                currentTransportConfiguration.getTransportConfigurationData()
            );
    }
}
