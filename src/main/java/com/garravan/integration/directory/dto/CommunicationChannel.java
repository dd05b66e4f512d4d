package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Communication channel.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommunicationChannel implements Serializable {

    private DesignObjectID adapterMetadata;
    private String messageProtocol;
    private ModuleProcess moduleProcess;
    private CommunicationChannelID communicationChannelID;
    private CommunicationChannelDirection direction;
    @Builder.Default
    private List<GenericProperty> adapterSpecificAttribute = new ArrayList<>();
    @Builder.Default
    private List<GenericPropertyTable> adapterSpecificTableAttribute = new ArrayList<>();
    private AdministrativeData administrativeData;
}
