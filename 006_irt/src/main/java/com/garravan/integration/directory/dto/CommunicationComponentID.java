package com.garravan.integration.directory.dto;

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
public class CommunicationComponentID {

    private String partyID;
    private String componentID;
    private CommunicationParty communicationParty;
    private String communicationComponent;
}
