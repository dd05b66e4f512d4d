package com.garravan.irt.common.dto.response;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A receiver of an integrated configuration with one of its receiver interfaces.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverMetadataResponse {

    private CommunicationComponentID receiver;
    private DesignObjectID receiverInterface;
}
