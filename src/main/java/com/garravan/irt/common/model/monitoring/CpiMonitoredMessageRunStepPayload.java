package com.garravan.irt.common.model.monitoring;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Payload of a monitored Cloud Integration message at one run step.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CpiMonitoredMessageRunStepPayload implements Serializable {

    private String payloadId;

    private String contentType;

    private long size;
}
