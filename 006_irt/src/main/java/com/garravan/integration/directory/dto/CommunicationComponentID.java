package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Communication component i d.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommunicationComponentID implements Serializable {

    private String partyID;
    private String componentID;
    private CommunicationParty communicationParty;
    private String communicationComponent;
}
