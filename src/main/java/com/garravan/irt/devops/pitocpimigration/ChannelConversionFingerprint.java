/*
 * Builds a comparable summary of the conversion-relevant settings of a communication channel and
 * reports which parts differ between two summaries. of() reads the channel through
 * ConversionConfigFactory and ChannelInfoUtils, producing plain strings, maps and lists.
 * describeDifferences then compares the four components with Objects.equals.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.common.model.ChannelInfo.GarravanModuleType;
import com.garravan.irt.common.model.ChannelInfo.ModuleEntity;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication.ConversionConfigFactory;
import com.garravan.irt.pro.integration.util.ChannelInfoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public record ChannelConversionFingerprint(String adapterName,
                                           String messageProtocol,
                                           Map<String, String> contentConversionSettings,
                                           List<String> customModules) {

    /**
     * The adapter name is null when the channel has no adapter metadata; the null-safe comparison
     * later treats two such channels as equal.
     */
    public static ChannelConversionFingerprint of(CommunicationChannel communicationChannel) {
        return new ChannelConversionFingerprint(
            communicationChannel.getAdapterMetadata() != null ? communicationChannel.getAdapterMetadata().getName() : null,
            communicationChannel.getMessageProtocol(),
            readContentConversionSettings(communicationChannel),
            readCustomModules(communicationChannel)
        );
    }

    /**
     * Labels come out in the fixed order adapter, message protocol, content conversion settings,
     * custom modules, and an empty list means all four match. Map equality ignores entry order,
     * but list equality does not, so the same custom modules in another order count as a
     * difference.
     */
    public List<String> describeDifferences(ChannelConversionFingerprint other) {
        List<String> differences = new ArrayList<>();
        if (!Objects.equals(adapterName, other.adapterName)) {
            differences.add("adapter");
        }
        if (!Objects.equals(messageProtocol, other.messageProtocol)) {
            differences.add("message protocol");
        }
        if (!Objects.equals(contentConversionSettings, other.contentConversionSettings)) {
            differences.add("content conversion settings");
        }
        if (!Objects.equals(customModules, other.customModules)) {
            differences.add("custom modules");
        }
        return differences;
    }

    private static Map<String, String> readContentConversionSettings(CommunicationChannel communicationChannel) {
        // Parameter rows go in first and attributes are added afterwards, so an attribute with the
        // same name as a row replaces the row's value; among rows, a later duplicate name also
        // wins.
        Map<String, String> settings = new LinkedHashMap<>();
        for (ConversionConfigFactory.ConversionParameterRow row : ConversionConfigFactory.readConversionParameterRows(communicationChannel)) {
            settings.put(row.name(), row.value());
        }
        settings.putAll(ConversionConfigFactory.readConversionAttributes(communicationChannel));
        return settings;
    }

    private static List<String> readCustomModules(CommunicationChannel communicationChannel) {
        // A channel missing its module process or adapter metadata reports no custom modules, so
        // it matches any channel whose modules are all skipped.
        if (communicationChannel.getModuleProcess() == null
            || communicationChannel.getAdapterMetadata() == null) {
            return Collections.emptyList();
        }
        List<ProcessStep> filteredProcessSteps = new ArrayList<>();
        List<ModuleEntity> moduleEntities = new ArrayList<>();
        // Both lists are filled as output arguments; only moduleEntities is used below.
        ChannelInfoUtils.filteredProcessSteps(communicationChannel, filteredProcessSteps, moduleEntities);

        Map<String, ParameterGroup> parameterGroupIdToParameterGroup = new LinkedHashMap<>();
        // Index groups by id so each module can find its parameters; a duplicate id keeps the last
        // group.
        for (ParameterGroup parameterGroup : communicationChannel.getModuleProcess().getParameterGroup()) {
            parameterGroupIdToParameterGroup.put(parameterGroup.getParameterGroupID(), parameterGroup);
        }

        List<String> customModules = new ArrayList<>();
        for (ModuleEntity moduleEntity : moduleEntities) {
            // Modules of these two types are skipped; only modules of any other type count as
            // custom.
            if (GarravanModuleType.IRT_MODULE.equals(moduleEntity.getGarravanModuleType())
                || GarravanModuleType.STANDARD_ADAPTER_MODULE.equals(moduleEntity.getGarravanModuleType())
            ) {
                continue;
            }
            // Each entry is the module name followed by its sorted parameters, for example
            // "MyModule{a=1, b=2}". If the group is missing or empty, the entry is just the name.
            customModules.add(moduleEntity.getModuleName() + describeParameters(parameterGroupIdToParameterGroup.get(moduleEntity.getParameterGroupID())));
        }
        return customModules;
    }

    private static String describeParameters(ParameterGroup parameterGroup) {
        if (parameterGroup == null || CollectionUtils.isEmpty(parameterGroup.getParameter())) {
            return "";
        }
        // The TreeMap sorts by name, so parameter order in the channel does not affect the result.
        // Null names and values become empty strings, and a repeated name keeps its last value.
        // For example, parameters b=2 and a=null give "{a=, b=2}".
        Map<String, String> nameToValue = new TreeMap<>();
        for (RestrictedGenericProperty parameter : parameterGroup.getParameter()) {
            nameToValue.put(
                StringUtils.defaultString(parameter.getName()),
                StringUtils.defaultString(parameter.getValue())
            );
        }
        return nameToValue.toString();
    }
}
