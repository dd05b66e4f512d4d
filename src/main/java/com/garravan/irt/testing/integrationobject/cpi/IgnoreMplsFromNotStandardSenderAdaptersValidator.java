package com.garravan.irt.testing.integrationobject.cpi;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.CpiIntegrationObjectData;

/**
 * Checks whether a CPI integration object may ignore the message processing logs started by
 * non-standard sender adapters (ProcessDirect, timers and the like).
 */
public final class IgnoreMplsFromNotStandardSenderAdaptersValidator {

    private IgnoreMplsFromNotStandardSenderAdaptersValidator() {
    }

    /**
     * The iFlows of a chain after its sender iFlow are started over ProcessDirect, so ignoring
     * those logs would drop every chained message; the option is refused for chains.
     */
    public static void validateIfItIsPossibleToEnableIgnoreMplsFromNotStandardSenderAdaptersOption(CpiIntegrationObjectData cpiIntegrationObjectData) {
        CpiIntegrationObjectData.AdditionalData additionalData = cpiIntegrationObjectData.getDeserializedAdditionalData();
        if (additionalData.isChain()) {
            throw new ApplicationException(String.format(
                "Message processing logs from not standard sender adapters can't be ignored for iFlow chain %s, its chained iFlows are started by ProcessDirect",
                cpiIntegrationObjectData.getTitle()
            ));
        }
    }
}
