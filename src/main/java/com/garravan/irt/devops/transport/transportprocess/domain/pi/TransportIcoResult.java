package com.garravan.irt.devops.transport.transportprocess.domain.pi;

import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Outcome of writing one integrated configuration (ICO) to a target changelist: the ICO state that
 * was written, the web service answer, or that nothing was written (deleted or skipped).
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TransportIcoResult {

    private boolean transportSkipped;
    private CommonIntegratedConfiguration icoStatePreparedForTransport;
    private ConfigurationObjectModifyOut icoWsUpdateResult;

    /**
     * Empty when no ICO was saved (the delete path or a skipped transport).
     */
    public Optional<ConfigurationObjectModifyOut> getIcoWsUpdateResult() {
        return Optional.ofNullable(icoWsUpdateResult);
    }
}
