package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.dto;

import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A Trading Partner Management object downloaded with its dependent objects, and its serialized
 * payload.
 */
@Getter
@AllArgsConstructor
public class TpmDownloadResult {

    private final AggregatedTpmObject aggregatedTpmObject;
    private final PayloadDownloadResult payloadDownloadResult;
}
