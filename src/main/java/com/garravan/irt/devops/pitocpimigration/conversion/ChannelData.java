package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannel;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A communication channel of the ICO: the parsed channel and its raw XML payload (the input of the channel's XSLT).
 */
@Data
@AllArgsConstructor(staticName = "of")
public class ChannelData implements Serializable {

    private CommunicationChannel communicationChannel;
    private byte[] payload;
}
