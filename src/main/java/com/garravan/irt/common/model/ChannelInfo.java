/*
 * Holds the directory details of one communication channel (adapter, protocols, direction, modules
 * and parameter groups) as a serializable Lombok bean. Collection getters create their container
 * on first use, so callers can add entries without null checks and the additions stay in the
 * field. Identity rests on channelID alone, and sorting follows its party, component and channel
 * IDs in that order. Nested ModuleEntity records take a ProcessStep's module data and tag it with
 * a GarravanModuleType.
 */
package com.garravan.irt.common.model;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.ModuleTypeCode;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.ChannelModule;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Equality and hash code use only channelID, so two instances for the same channel count as
 * duplicates in sets and maps even when their other fields differ.
 */
@Data
@EqualsAndHashCode(of = "channelID")
public class ChannelInfo implements Serializable, Comparable<ChannelInfo> {

    private String trackedObjectId;

    private CommunicationChannelID channelID;

    private AdapterType adapterType;

    private String adapterEngineName;

    private String messageProtocol;

    private String messageProtocolVersion;

    private String transportProtocol;

    private String transportProtocolVersion;

    private ChannelDirection direction;

    private Set<ChannelModule> configuredModules;

    private boolean containsPasswordParameters;

    private boolean hasCustomOrEdiModules;

    private Map<String, String> responseOneWayBeanParameters;

    private Map<String, String> defaultAdapterSpecificAttributes;

    private List<ProcessStep> customOrEdiProcessSteps;

    private List<ModuleEntity> moduleEntities;

    private List<ParameterGroup> parameterGroups;

    private ProcessingType processingType;

    /**
     * Lombok keeps this hand-written getter. The first call stores an empty LinkedHashSet, which
     * keeps modules in insertion order, and later calls return that same instance.
     */
    public Set<ChannelModule> getConfiguredModules() {
        if (configuredModules == null) {
            configuredModules = new LinkedHashSet<>();
        }
        return configuredModules;
    }

    public List<ModuleEntity> getModuleEntities() {
        if (moduleEntities == null) {
            moduleEntities = new ArrayList<>();
        }
        return moduleEntities;
    }

    /**
     * Same lazy pattern as the other collection getters, but a HashMap keeps no key order.
     */
    public Map<String, String> getResponseOneWayBeanParameters() {
        if (responseOneWayBeanParameters == null) {
            responseOneWayBeanParameters = new HashMap<>();
        }
        return responseOneWayBeanParameters;
    }

    public Map<String, String> getDefaultAdapterSpecificAttributes() {
        if (defaultAdapterSpecificAttributes == null) {
            defaultAdapterSpecificAttributes = new HashMap<>();
        }
        return defaultAdapterSpecificAttributes;
    }

    public List<ProcessStep> getCustomOrEdiProcessSteps() {
        if (customOrEdiProcessSteps == null) {
            customOrEdiProcessSteps = new ArrayList<>();
        }
        return customOrEdiProcessSteps;
    }

    public List<ParameterGroup> getParameterGroups() {
        if (parameterGroups == null) {
            parameterGroups = new ArrayList<>();
        }
        return parameterGroups;
    }

    /**
     * Makes Jackson build a LinkedHashSet, so module order from the JSON array survives and
     * matches the type the lazy getter creates.
     */
    @JsonDeserialize(as = LinkedHashSet.class)
    public void setConfiguredModules(Set<ChannelModule> configuredModules) {
        this.configuredModules = configuredModules;
    }

    @Override
    public int compareTo(ChannelInfo o) {
        // StringUtils.compare treats null as smaller than any string, so a missing party ID sorts
        // first. For example, party "A" before "B" decides the order whatever the component and
        // channel IDs are.
        int partyComparisonResult = StringUtils.compare(channelID.getPartyID(), o.channelID.getPartyID());
        if (partyComparisonResult != 0) {
            return partyComparisonResult;
        }

        int componentComparisonResult = StringUtils.compare(channelID.getComponentID(), o.channelID.getComponentID());
        if (componentComparisonResult != 0) {
            return componentComparisonResult;
        }

        // Reached only when party and component IDs match, so the channel ID breaks the tie.
        return StringUtils.compare(channelID.getChannelID(), o.channelID.getChannelID());
    }

    @Data
    @NoArgsConstructor
    public static class ModuleEntity implements Serializable {

        /**
         * Takes the module name, type and parameter group ID from the given step and adds the
         * caller's classification. A null step throws NullPointerException.
         */
        public ModuleEntity(ProcessStep processStep, GarravanModuleType garravanModuleType) {
            this.moduleName = processStep.getModuleName();
            this.moduleType = processStep.getModuleType();
            this.parameterGroupID = processStep.getParameterGroupID();
            this.garravanModuleType = garravanModuleType;
        }

        private String moduleName;

        private ModuleTypeCode moduleType;

        private String parameterGroupID;

        private GarravanModuleType garravanModuleType;
    }

    /**
     * Classifies a module as IRT, standard adapter, custom or EDI, and is stored on each
     * ModuleEntity.
     */
    public enum GarravanModuleType {
        IRT_MODULE, STANDARD_ADAPTER_MODULE, CUSTOM_MODULE, EDI_MODULE
    }

}
