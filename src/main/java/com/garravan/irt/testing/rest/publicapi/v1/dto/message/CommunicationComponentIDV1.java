package com.garravan.irt.testing.rest.publicapi.v1.dto.message;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 view of a communication component (party and component).
 */
@Getter
@Setter
@ToString
public class CommunicationComponentIDV1 {

    private String partyID;
    private String componentID;
}
