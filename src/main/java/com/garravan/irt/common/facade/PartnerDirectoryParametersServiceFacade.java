package com.garravan.irt.common.facade;

import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;

import java.util.List;
import java.util.Optional;

/**
 * Partner Directory parameters and alternative partners of a CPI tenant.
 */
public interface PartnerDirectoryParametersServiceFacade {

    Optional<PartnerDirectoryParameter> retrieveStringParameter(String id, String pid, Agent agent);

    Optional<PartnerDirectoryParameter> retrieveBinaryParameter(String id, String pid, Agent agent);

    Optional<AlternativePartner> retrieveAlternativePartner(String agency, String scheme, String id, Agent agent);

    PartnerDirectoryParameterRequest createPartnerDirectoryParameterRequest(String id, String pid, byte[] payload, TrackedObject sourceTrackedObject, String agentId);

    PartnerDirectoryParameter createPartnerDirectoryParameter(PartnerDirectoryParameterRequest request, Agent agent, String userTechnicalId, boolean batchMode);

    PartnerDirectoryParameter updatePartnerDirectoryParameter(PartnerDirectoryParameterRequest request, Agent agent, String userTechnicalId, boolean batchMode);

    void createAlternativePartner(PartnerDirectoryParameterRequest request, Agent agent, String userTechnicalId, boolean batchMode);

    void deletePartnerDirectoryParameters(List<PartnerDirectoryParameterKey> partnerDirectoryParameterKeys, String agentId, String organizationId, boolean batchMode);

    /**
     * Rewrites the iFlow addresses in an interface determination parameter for the landscape's
     * target system.
     */
    byte[] updateInterfaceDeterminationParamPayloadByLandscapeRule(Landscape landscape, byte[] payload, List<String> interfaceDeterminationUrls);
}
