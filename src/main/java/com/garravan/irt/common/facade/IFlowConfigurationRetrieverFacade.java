package com.garravan.irt.common.facade;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

/**
 * Externalized parameters of iFlows as stored with their tracked iFlow configuration objects.
 */
public interface IFlowConfigurationRetrieverFacade {

    List<CpiExternalConfiguration> getIFlowExternalConfigurationsFromDB(TrackedObject iFlowConfigurationTrackedObject, boolean batchMode);
}
