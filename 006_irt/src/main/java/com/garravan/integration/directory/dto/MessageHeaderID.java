package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message header i d.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageHeaderID {

    private String senderPartyID;
    private String senderComponentID;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverPartyID;
    private String receiverComponentID;
}
