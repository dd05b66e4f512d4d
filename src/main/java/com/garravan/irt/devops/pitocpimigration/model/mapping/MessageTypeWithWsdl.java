package com.garravan.irt.devops.pitocpimigration.model.mapping;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message type used by a message mapping with its ESR object and its WSDL.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageTypeWithWsdl {

    private String messageTypeName;
    private byte[] xiObjectPayload;
    private byte[] wsdlPayload;
}
