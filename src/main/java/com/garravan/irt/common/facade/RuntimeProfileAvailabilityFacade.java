package com.garravan.irt.common.facade;

import java.util.Set;

/**
 * Runtime profiles a CPI agent can deploy to.
 */
public interface RuntimeProfileAvailabilityFacade {

    Set<String> getAvailableRuntimeProfileIds(String agentId, String organizationId);
}
