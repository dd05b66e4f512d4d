package com.garravan.irt.cpi.integration;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.facade.IFlowChainServiceFacade;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * iFlow chains of a Cloud Integration agent: integration objects of type CHAIN, found by their technical name,
 * that group a sender iFlow and the iFlows it calls.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IFlowChainService implements IFlowChainServiceFacade {

    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * The not deleted chain with this technical name on the agent, with its object data and test configuration;
     * null when there is none.
     */
    @Override
    public IntegrationObject getIflowChainIntegrationObject(String iflowChainTechnicalName, String agentId, String organizationId,
                                                            boolean batchMode) {
        log.debug("#getIflowChainIntegrationObject: iflowChainTechnicalName = {}, agentId = {}", iflowChainTechnicalName, agentId);
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        searchCriteria.setAgentId(agentId);
        searchCriteria.setObjectType(IntegrationObjectType.CHAIN);
        searchCriteria.setTechnicalName(iflowChainTechnicalName);
        // the technical name is matched with LIKE; the hash makes the match exact ('_' is a LIKE wildcard)
        searchCriteria.setIntegrationObjectHashes(List.of(CpiIntegrationObjectData.buildHash(iflowChainTechnicalName)));
        searchCriteria.setDeleted(false);
        searchCriteria.setInitObjectData(true);
        searchCriteria.setInitTestConfiguration(true);
        return integrationObjectSearchService.getSingleObjectByCriteria(searchCriteria, false, batchMode);
    }

    /**
     * A new chain with its object data, not stored yet: the caller fills the additional data and inserts the
     * object data before the integration object.
     */
    @Override
    public IntegrationObject buildIflowChain(String iflowChainTechnicalName, String iflowChainDisplayedName, String description,
                                             String createdBy, String agentId, String organizationId) {
        Date now = new Date();
        CpiIntegrationObjectData cpiIntegrationObjectData = new CpiIntegrationObjectData();
        cpiIntegrationObjectData.setTechnicalName(iflowChainTechnicalName);
        cpiIntegrationObjectData.setDisplayedName(iflowChainDisplayedName);
        cpiIntegrationObjectData.setDescription(description);
        cpiIntegrationObjectData.setCreatedBy(createdBy);
        cpiIntegrationObjectData.setCreationDate(now);
        cpiIntegrationObjectData.setModifiedBy(createdBy);
        cpiIntegrationObjectData.setModificationDate(now);
        cpiIntegrationObjectData.serializeAdditionalData();

        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setOrganizationId(organizationId);
        integrationObject.setAgentId(agentId);
        integrationObject.setObjectType(IntegrationObjectType.CHAIN);
        integrationObject.setHash(CpiIntegrationObjectData.buildHash(iflowChainTechnicalName));
        integrationObject.setTitle(iflowChainTechnicalName);
        integrationObject.setLastSynchronizationDate(now);
        integrationObject.setObjectData(cpiIntegrationObjectData);
        integrationObject.setHcpObjectDataId(cpiIntegrationObjectData.getId());
        cpiIntegrationObjectData.setIntegrationObjectId(integrationObject.getId());
        return integrationObject;
    }
}
