package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 view of a PRO message header (sender, interface, receiver).
 */
@Getter
@Setter
@ToString
public class MessageHeaderIDV1 {

    private String senderPartyID;
    private String senderComponentID;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverPartyID;
    private String receiverComponentID;
}
