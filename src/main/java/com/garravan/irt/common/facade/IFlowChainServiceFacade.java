package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.IntegrationObject;

/**
 * iFlow chains: integration objects that group iFlows called one after another.
 */
public interface IFlowChainServiceFacade {

    IntegrationObject getIflowChainIntegrationObject(String iflowChainTechnicalName, String agentId, String organizationId, boolean batchMode);

    IntegrationObject buildIflowChain(String iflowChainTechnicalName, String iflowChainDisplayedName, String description, String createdBy,
                                      String agentId, String organizationId);
}
