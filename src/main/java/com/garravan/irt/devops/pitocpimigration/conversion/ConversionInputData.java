package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * The input of one conversion stage: the ICO with everything read for it (channels, XSLTs, operation mappings),
 * the options of the migration and, once the route is known, the receiver and receiver interface rule of the
 * branch and the vertex the next step attaches to. The with-methods set a value and return this object.
 */
@Getter
@ToString(of = {"receiver", "receiverInterface", "operationMapping"})
public class ConversionInputData {

    private final IntegratedConfiguration750 integratedConfiguration;
    private final Map<CommunicationChannelID, ChannelData> channelsMap;
    private final Map<XsltKey, XsltData> xsltMap;
    private final Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap;
    private final Map<DesignObjectID, OperationEntity> operationEntityMap;
    private MigrationLogData migrationLogData;
    private MigrationOptions migrationOptions;
    private IFlowParameters iflowParameters;
    private ICOParameters icoParameters;
    private List<ModuleReplacement> moduleReplacements = Collections.emptyList();
    private Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap = Collections.emptyMap();
    private Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap = Collections.emptyMap();
    private Map<String, LinkedHashSet<String>> swcIdsMapping = Collections.emptyMap();
    private String locationId;
    private String runtimeProfile;
    private CPIFlowComponent parentVertex;
    private CommunicationComponentID receiver;
    private DesignObjectID receiverInterface;
    private IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule;
    private DesignObjectID operationMapping;

    public ConversionInputData(IntegratedConfiguration750 integratedConfiguration,
                               Map<CommunicationChannelID, ChannelData> channelsMap,
                               Map<XsltKey, XsltData> xsltMap,
                               Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap,
                               Map<DesignObjectID, OperationEntity> operationEntityMap) {
        this.integratedConfiguration = integratedConfiguration;
        this.channelsMap = channelsMap;
        this.xsltMap = xsltMap;
        this.operationMappingEntityMap = operationMappingEntityMap;
        this.operationEntityMap = operationEntityMap;
    }

    /**
     * A copy for the next stage (the maps are shared).
     */
    public ConversionInputData(ConversionInputData other) {
        this(other.integratedConfiguration, other.channelsMap, other.xsltMap, other.operationMappingEntityMap, other.operationEntityMap);
        this.migrationLogData = other.migrationLogData;
        this.migrationOptions = other.migrationOptions;
        this.iflowParameters = other.iflowParameters;
        this.icoParameters = other.icoParameters;
        this.moduleReplacements = other.moduleReplacements;
        this.archiveProgramNameToCpiScriptResourceMap = other.archiveProgramNameToCpiScriptResourceMap;
        this.messageMappingNameToB2BMessageMappingDataMap = other.messageMappingNameToB2BMessageMappingDataMap;
        this.swcIdsMapping = other.swcIdsMapping;
        this.locationId = other.locationId;
        this.runtimeProfile = other.runtimeProfile;
        this.parentVertex = other.parentVertex;
        this.receiver = other.receiver;
        this.receiverInterface = other.receiverInterface;
        this.receiverInterfaceRule = other.receiverInterfaceRule;
        this.operationMapping = other.operationMapping;
    }

    /**
     * The route of the current branch: its receiver, receiver interface and operation mapping.
     */
    public RoutingInfo calculateRoutingInfo() {
        return new RoutingInfo(
            receiver == null ? null : receiver.toString(),
            receiverInterface == null ? null : receiverInterface.getName(),
            receiverInterface == null ? null : receiverInterface.getNamespace(),
            operationMapping == null ? null : operationMapping.getName()
        );
    }

    public ConversionInputData withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    public ConversionInputData withMigrationOptions(MigrationOptions migrationOptions) {
        this.migrationOptions = migrationOptions;
        return this;
    }

    public ConversionInputData withIflowParameters(IFlowParameters iflowParameters) {
        this.iflowParameters = iflowParameters;
        return this;
    }

    public void setIflowParameters(IFlowParameters iflowParameters) {
        this.iflowParameters = iflowParameters;
    }

    public ConversionInputData withIcoParameters(ICOParameters icoParameters) {
        this.icoParameters = icoParameters;
        return this;
    }

    public ConversionInputData withModuleReplacements(List<ModuleReplacement> moduleReplacements) {
        this.moduleReplacements = moduleReplacements == null ? Collections.emptyList() : moduleReplacements;
        return this;
    }

    public ConversionInputData withArchiveProgramNameToCpiScriptResourceMap(Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap) {
        this.archiveProgramNameToCpiScriptResourceMap = archiveProgramNameToCpiScriptResourceMap == null ? Collections.emptyMap() : archiveProgramNameToCpiScriptResourceMap;
        return this;
    }

    public ConversionInputData withMessageMappingNameToB2BMessageMappingDataMap(Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap) {
        this.messageMappingNameToB2BMessageMappingDataMap = messageMappingNameToB2BMessageMappingDataMap == null ? Collections.emptyMap() : messageMappingNameToB2BMessageMappingDataMap;
        return this;
    }

    public ConversionInputData withSwcIdsMapping(Map<String, LinkedHashSet<String>> swcIdsMapping) {
        this.swcIdsMapping = swcIdsMapping == null ? Collections.emptyMap() : swcIdsMapping;
        return this;
    }

    public ConversionInputData withLocationId(String locationId) {
        this.locationId = locationId;
        return this;
    }

    public ConversionInputData withRuntimeProfile(String runtimeProfile) {
        this.runtimeProfile = runtimeProfile;
        return this;
    }

    public ConversionInputData withParentVertex(CPIFlowComponent parentVertex) {
        this.parentVertex = parentVertex;
        return this;
    }

    public ConversionInputData withRoute(CommunicationComponentID receiver, DesignObjectID receiverInterface,
                                         IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule,
                                         DesignObjectID operationMapping) {
        this.receiver = receiver;
        this.receiverInterface = receiverInterface;
        this.receiverInterfaceRule = receiverInterfaceRule;
        this.operationMapping = operationMapping;
        return this;
    }
}
