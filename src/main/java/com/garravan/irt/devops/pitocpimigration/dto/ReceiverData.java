package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A receiver of an ICO as the PI landscape report shows it: its channel (system, party, adapter, modules),
 * its interfaces and interface determinations, and the operation mappings on the way to it.
 */
@Data
@NoArgsConstructor
public class ReceiverData {

    private CommunicationChannelID channelID;
    private String partyID;
    private String receiverSystem;
    private String receiverChannel;
    private String receiverType;
    private String messageProtocol;
    private String transportProtocol;
    private String adapterConfiguration;
    private String receiverModules;
    private List<DesignObjectID> receiverInterfaces = new ArrayList<>();
    private List<String> interfaceDeterminationNames = new ArrayList<>();
    private List<OperationMappingItem> operationMappingItems = new ArrayList<>();

    /**
     * An operation mapping with its programs, multiplicity and parameters (as given and as shown).
     */
    @Data
    @NoArgsConstructor
    public static class OperationMappingItem {
        private String name;
        private List<TrackedObjectShortInfo> mappingPrograms = new ArrayList<>();
        private String multiplicity;
        private List<OperationMappingParameterWithValue> operationMappingParameters = new ArrayList<>();
        private List<String> operationMappingParameterHumanReadableStrings = new ArrayList<>();
    }

    /**
     * A value given to an operation mapping parameter in the receiver interface rule.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OperationMappingParameterWithValue {
        private String name;
        private String type;
        private String value;
    }
}
