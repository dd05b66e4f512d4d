package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Communication partner extractor.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommunicationPartnerExtractor implements Serializable {

    private CommunicationPartnerExtractorValue communicationParty;
    private CommunicationPartnerExtractorValue communicationComponent;
    private String partyID;
    private String componentID;
}
