package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import lombok.Data;

/**
 * Answer of getLoggedMessageBytes: the logged message (MIME bytes) of one log version, or null.
 */
@Data
public class GetLoggedMessageBytesResponse {

    private byte[] response;
}
