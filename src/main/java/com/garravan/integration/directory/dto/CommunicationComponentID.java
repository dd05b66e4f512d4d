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
    private CommunicationPartnerExtractorValue communicationParty;
    private CommunicationPartnerExtractorValue communicationComponent;

    /**
     * "party|component" (an empty party gives "|component"), the key form of a receiver.
     */
    @Override
    public String toString() {
        return String.format("%s|%s", partyID == null ? "" : partyID, componentID == null ? "" : componentID);
    }
}
