package com.garravan.integration.directory.dto;

import java.io.Serializable;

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
public class CommunicationChannelID implements Serializable {

    private String partyID;
    private String componentID;
    private String channelID;

    /**
     * "party|component|channel", the key form of a channel.
     */
    @Override
    public String toString() {
        return String.format("%s|%s|%s", partyID == null ? "" : partyID, componentID == null ? "" : componentID, channelID == null ? "" : channelID);
    }
}
