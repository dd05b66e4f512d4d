package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.enumtypes.CloudTpmObjectType;

import java.util.List;

/**
 * Agreement templates of Cloud TPM (/api/1.0/agreementtemplates).
 */
public class AgreementTemplateClient extends TpmBaseClient {

    public AgreementTemplateClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<TpmObjectReference> getAgreementTemplateIntegrationAdvisoryLinks(RequestContext requestContext, String agreementTemplateId, String b2bScenarioDetailsId) {
        return convertList(executeGet(requestContext, "/api/1.0/agreementtemplates/" + encodePath(agreementTemplateId) + "/b2bscenarios/" + encodePath(b2bScenarioDetailsId) + "/links"), TpmObjectReference.class);
    }

    public List<AgreementTemplateMetadata> getAgreementTemplateVersions(RequestContext requestContext, String agreementTemplateId) {
        return convertTpmObjects(executeGet(requestContext, "/api/1.0/agreementtemplates/" + encodePath(agreementTemplateId) + "/versions"), AgreementTemplateMetadata.class,
            CloudTpmObjectType.CLOUD_AGREEMENT_TEMPLATE);
    }

    public List<B2BScenarioInAgreementTemplate> getB2BScenariosForAgreementTemplate(RequestContext requestContext, String agreementTemplateVersionId, String b2bScenarioDetailsId) {
        return convertList(executeGet(requestContext, "/api/1.0/agreementtemplates/" + encodePath(agreementTemplateVersionId) + "/b2bscenarios/" + encodePath(b2bScenarioDetailsId)), B2BScenarioInAgreementTemplate.class);
    }

    public String getB2BScenariosForAgreementTemplateAsRawPayload(RequestContext requestContext, String agreementTemplateVersionId, String b2bScenarioDetailsId) {
        return executeGet(requestContext, "/api/1.0/agreementtemplates/" + encodePath(agreementTemplateVersionId) + "/b2bscenarios/" + encodePath(b2bScenarioDetailsId));
    }

    public AdministrativeData getB2bScenarioDetailsAdministrativeData(RequestContext requestContext, String agreementTemplateId, String b2bScenarioDetailsId) {
        return convert(executeGet(requestContext, "/api/1.0/agreementtemplates/" + encodePath(agreementTemplateId) + "/b2bscenarios/" + encodePath(b2bScenarioDetailsId) + "/administrativedata"), AdministrativeData.class);
    }

    public AgreementTemplateMetadata getSingleMetadata(RequestContext requestContext, String agreementTemplateId) {
        return convert(executeGet(requestContext, "/api/1.0/agreementtemplates/" + encodePath(agreementTemplateId)), AgreementTemplateMetadata.class);
    }

    /**
     * The latest version of each agreement template.
     */
    public List<AgreementTemplateMetadata> getLatestVersions(RequestContext requestContext) {
        return convertTpmObjects(executeGet(requestContext, "/api/1.0/agreementtemplates"), AgreementTemplateMetadata.class, CloudTpmObjectType.CLOUD_AGREEMENT_TEMPLATE);
    }
}
