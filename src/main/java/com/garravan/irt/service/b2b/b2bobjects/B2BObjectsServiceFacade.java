package com.garravan.irt.service.b2b.b2bobjects;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementTemplateData;
import com.garravan.irt.service.b2b.b2bobjects.dto.PartnerProfileData;

import org.json.JSONObject;

/**
 * The B2B object data other parts read when they build agreements: agreement templates and
 * partner profiles as stored in Trading Partner Management.
 */
public interface B2BObjectsServiceFacade {

    AgreementTemplateData getAgreementTemplateData(String agreementTemplateId, String organizationId);

    PartnerProfileData getPartnerProfileData(String partnerProfileGroupId, String organizationId);

    PartnerProfileData getCommunicationPartnerProfileData(String communicationPartnerGroupId, String organizationId);

    /**
     * The payload of an agreement template tracked object as JSON.
     */
    JSONObject getAgreementTemplateAsJsonObject(TrackedObject agreementTemplate);
}
