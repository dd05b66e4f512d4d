package com.garravan.irt.testing.testcase.creation.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An uploaded message with the PRO message header (sender, interface and receiver); CPI messages
 * use it too, with placeholder header values.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ProUploadedMessageDto extends AbstractUploadedMessageDto {

    private String senderParty;
    private String senderService;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverService;
}
