package com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto;

import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A payload downloaded from the SAP system, with the time the download took (nanoseconds) and its
 * size in bytes.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "rawPayload")
public class PayloadDownloadResult {

    private String rawPayload;
    private long downloadTime;
    private long payloadSize;

    /**
     * Also sets the payload size to the UTF-8 length of the text.
     */
    public void setRawPayload(String rawPayload) {
        this.rawPayload = rawPayload;
        this.payloadSize = rawPayload != null ? rawPayload.getBytes(StandardCharsets.UTF_8).length : 0;
    }
}
