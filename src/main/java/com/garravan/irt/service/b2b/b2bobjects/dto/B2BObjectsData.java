package com.garravan.irt.service.b2b.b2bobjects.dto;

import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The B2B objects of an agent offered when an agreement is created: companies and subsidiaries
 * with their agreement templates, partner profiles, communication partners and type systems.
 */
@Getter
@AllArgsConstructor
public class B2BObjectsData {

    private List<BusinessEntityShortInfo> companiesAndSubsidiaries;

    /**
     * Keyed by the group id of the company or subsidiary.
     */
    private Map<String, List<TrackedObjectShortInfo>> companyOrSubsidiaryGroupIdToAgreementTemplates;

    private List<BusinessEntityShortInfo> partnerProfiles;

    private Map<String, List<TrackedObjectShortInfo>> agreementTemplateGroupIdToPossibleAgreementTemplates;

    private List<BusinessEntityShortInfo> communicationPartners;

    private Map<String, String> agreementTemplateGroupIdToCommunicationPartnerGroupId;

    private List<TypeSystem> typeSystems;
}
