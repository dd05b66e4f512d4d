package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Communication channel i d.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommunicationChannelID {

    private String partyID;
    private String componentID;
    private String channelID;
}
