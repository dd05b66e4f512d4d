package com.garravan.irt.util;

/**
 * Fixed settings of PRO (PI/PO) transports.
 */
public final class ProTransportsEnvironmentConfig {

    /**
     * Whether scenario mapping is applied to PRO transports of non-binary landscapes by default.
     */
    public static final boolean USE_SCENARIO_MAPPING_BY_DEFAULT = true;

    private ProTransportsEnvironmentConfig() {
    }
}
