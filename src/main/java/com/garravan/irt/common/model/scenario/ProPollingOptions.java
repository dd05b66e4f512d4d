package com.garravan.irt.common.model.scenario;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How the messages of a PI/PO scenario are polled while recording or testing.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProPollingOptions implements Serializable {

    /**
     * Seconds between two polls.
     */
    private int pollingIntervalInSeconds;

    /**
     * How many messages are read by one poll.
     */
    private int maxMessagesPerPolling;

    public static ProPollingOptions createDefault() {
        return new ProPollingOptions(60, 100);
    }
}
