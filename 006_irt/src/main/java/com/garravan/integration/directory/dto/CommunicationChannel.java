package com.garravan.integration.directory.dto;

import com.garravan.integration.tpm.entity.AdministrativeData;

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
public class CommunicationChannel {

    private String adapterMetadata;
    private String messageProtocol;
    private ModuleProcess moduleProcess;
    private CommunicationChannelID communicationChannelID;
    private String direction;
    private String adapterSpecificAttribute;
    private String adapterSpecificTableAttribute;
    private AdministrativeData administrativeData;
}
