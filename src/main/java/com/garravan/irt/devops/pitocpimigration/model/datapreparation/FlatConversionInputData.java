package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.ICOParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.IFlowParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * ConversionInputData in a form that goes into the input archive as JSON: the maps with object keys become lists
 * of entries and the channel payloads become files of their own (named in the JSON, kept in payloadsMap).
 */
@Data
@NoArgsConstructor
public class FlatConversionInputData {

    private IntegratedConfiguration750 integratedConfiguration;
    private List<ChannelEntry> channels = new ArrayList<>();
    private List<XsltEntry> xslts = new ArrayList<>();
    private List<OperationMappingEntry> operationMappings = new ArrayList<>();
    private List<OperationEntry> operations = new ArrayList<>();
    private MigrationOptions migrationOptions;
    private IFlowParameters iflowParameters;
    private ICOParameters icoParameters;
    private List<ModuleReplacement> moduleReplacements = new ArrayList<>();
    private Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap = new HashMap<>();
    private Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap = new HashMap<>();
    private Map<String, LinkedHashSet<String>> swcIdsMapping = new HashMap<>();
    private String locationId;
    private String runtimeProfile;
    /**
     * File name to payload of the channels; written next to the JSON, not into it.
     */
    @JsonIgnore
    private Map<String, byte[]> payloadsMap = new LinkedHashMap<>();

    public FlatConversionInputData(ConversionInputData conversionInputData) {
        this.integratedConfiguration = conversionInputData.getIntegratedConfiguration();
        conversionInputData.getChannelsMap().forEach((channelId, channelData) -> {
            String payloadFileName = String.format("channels/%s.xml", FileNameFormatter.formatStringForFileName(String.valueOf(channelId)));
            channels.add(new ChannelEntry(channelId, payloadFileName));
            payloadsMap.put(payloadFileName, channelData.getPayload());
        });
        conversionInputData.getXsltMap().forEach((key, value) -> xslts.add(new XsltEntry(key, value)));
        conversionInputData.getOperationMappingEntityMap().forEach((key, value) -> operationMappings.add(new OperationMappingEntry(key, value)));
        conversionInputData.getOperationEntityMap().forEach((key, value) -> operations.add(new OperationEntry(key, value)));
        this.migrationOptions = conversionInputData.getMigrationOptions();
        this.iflowParameters = conversionInputData.getIflowParameters();
        this.icoParameters = conversionInputData.getIcoParameters();
        this.moduleReplacements = new ArrayList<>(conversionInputData.getModuleReplacements());
        this.archiveProgramNameToCpiScriptResourceMap = new HashMap<>(conversionInputData.getArchiveProgramNameToCpiScriptResourceMap());
        this.messageMappingNameToB2BMessageMappingDataMap = new HashMap<>(conversionInputData.getMessageMappingNameToB2BMessageMappingDataMap());
        this.swcIdsMapping = new HashMap<>(conversionInputData.getSwcIdsMapping());
        this.locationId = conversionInputData.getLocationId();
        this.runtimeProfile = conversionInputData.getRuntimeProfile();
    }

    /**
     * Rebuilds the conversion input, reading the channel payloads from the folder the archive was unzipped in.
     */
    public ConversionInputData toConversionInputData(Path folderPath) throws Exception {
        Map<CommunicationChannelID, ChannelData> channelsMap = new LinkedHashMap<>();
        for (ChannelEntry channel : channels) {
            byte[] payload = Files.readAllBytes(folderPath.resolve(channel.getPayloadFileName()).normalize());
            channelsMap.put(channel.getChannelId(), ChannelData.of(IntegrationDirectoryUtils.deserializeCommunicationChannel(payload), payload));
        }
        Map<XsltKey, XsltData> xsltMap = new LinkedHashMap<>();
        xslts.forEach(entry -> xsltMap.put(entry.getKey(), entry.getValue()));
        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap = new LinkedHashMap<>();
        operationMappings.forEach(entry -> operationMappingEntityMap.put(entry.getKey(), entry.getValue()));
        Map<DesignObjectID, OperationEntity> operationEntityMap = new LinkedHashMap<>();
        operations.forEach(entry -> operationEntityMap.put(entry.getKey(), entry.getValue()));
        return new ConversionInputData(integratedConfiguration, channelsMap, xsltMap, operationMappingEntityMap, operationEntityMap)
            .withMigrationOptions(migrationOptions)
            .withIflowParameters(iflowParameters)
            .withIcoParameters(icoParameters)
            .withModuleReplacements(moduleReplacements)
            .withArchiveProgramNameToCpiScriptResourceMap(archiveProgramNameToCpiScriptResourceMap)
            .withMessageMappingNameToB2BMessageMappingDataMap(messageMappingNameToB2BMessageMappingDataMap)
            .withSwcIdsMapping(swcIdsMapping)
            .withLocationId(locationId)
            .withRuntimeProfile(runtimeProfile);
    }

    /**
     * A channel and the file of its payload.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChannelEntry {
        private CommunicationChannelID channelId;
        private String payloadFileName;
    }

    /**
     * An XSLT template by its key.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class XsltEntry {
        private XsltKey key;
        private XsltData value;
    }

    /**
     * An operation mapping by its id.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OperationMappingEntry {
        private DesignObjectID key;
        private OperationMappingEntity value;
    }

    /**
     * An operation by its id.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OperationEntry {
        private DesignObjectID key;
        private OperationEntity value;
    }
}
