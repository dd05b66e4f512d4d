package com.garravan.irt.pro.dto;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Sender, receiver, interface and quality of service read from the headers of a PI message.
 */
@Getter
@Setter
@ToString
public class MessageHeadersDto {

    private CommunicationComponentID from;
    private CommunicationComponentID to;
    private DesignObjectID interfaceInfo;
    private ProcessingType processingType;
}
