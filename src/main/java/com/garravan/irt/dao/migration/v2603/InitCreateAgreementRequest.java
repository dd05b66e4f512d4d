/*
 * Backfills a CreateAgreementRequest into the B2B migration request data of each migration item of
 * one organization, copying its values from the older layout of the item's stored additional data.
 * processForOrganization loads the items through the DAO and skips those without request data or
 * with a request already set. For each remaining item it binds the raw request-data JSON to
 * B2BMigrationRequestDataOld with the injected Jackson mapper, builds the new request from it,
 * attaches it to the deserialized data, reserializes the item and updates it. The batchMode flag
 * is handed unchanged to every DAO call.
 */
package com.garravan.irt.dao.migration.v2603;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.dto.B2BMigrationRequestDataOld;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Slf4j
@Service
public class InitCreateAgreementRequest extends DataMigration {

    /**
     * Handed to the DataMigration base class through getPropertyName; nothing else in this class
     * reads it.
     */
    private static final String PROPERTY_NAME = "createAgreementRequestIsInitialized";

    private final B2BMigrationItemDao b2bMigrationItemDao;
    private final ObjectMapper jsonMapper;

    public InitCreateAgreementRequest(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        B2BMigrationItemDao b2bMigrationItemDao,
        ObjectMapper jsonMapper
    ) {
        // The first four arguments go to DataMigration; only the DAO and the mapper are kept here,
        // because processForOrganization needs them.
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.b2bMigrationItemDao = b2bMigrationItemDao;
        this.jsonMapper = jsonMapper;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Loads the organization's items; batchMode is only passed through, so the DAO decides
        // what it changes.
        List<B2BMigrationItem> b2BMigrationItems = b2bMigrationItemDao.selectByOrganizationId(organizationId, batchMode);

        // Counts only items that were actually updated, so the final log reports 0 when every item
        // was skipped.
        int counter = 0;
        for (B2BMigrationItem b2BMigrationItem : b2BMigrationItems) {
            // Read through the item's deserialized model; this same object receives the new
            // request further down.
            B2BMigrationRequestData b2bMigrationRequestData = b2BMigrationItem.getDeserializedAdditionalData().getB2bMigrationRequestData();
            // Items without request data have nothing to copy, and items that already hold a
            // request are left untouched, so a repeated run updates none of the items already
            // handled.
            if (b2bMigrationRequestData == null || b2bMigrationRequestData.getCreateAgreementRequest() != null) {
                continue;
            }

            // The raw additional-data string is parsed again because the old field names, such as
            // the agreement template group id, are read through B2BMigrationRequestDataOld rather
            // than through the current model.
            JSONObject additionalDataJsonObject = new JSONObject((b2BMigrationItem.getAdditionalData()));
            // org.json's getJSONObject throws JSONException if the key is missing or is not an
            // object; that exception is not caught here.
            JSONObject b2bMigrationRequestDataJsonObject = additionalDataJsonObject.getJSONObject("b2bMigrationRequestData");
            B2BMigrationRequestDataOld b2BMigrationRequestDataOld;
            try {
                // Turns the org.json object back into text so Jackson can bind it to the old DTO.
                b2BMigrationRequestDataOld = jsonMapper.readValue(b2bMigrationRequestDataJsonObject.toString(), B2BMigrationRequestDataOld.class);
            } catch (JacksonException e) {
                // A binding failure ends the loop, so later items of this organization are not
                // processed in this call.
                throw new RuntimeException(e);
            }
            // Each setter that follows copies one field from the old DTO to the new request
            // unchanged.
            CreateAgreementRequest createAgreementRequest = new CreateAgreementRequest();
            createAgreementRequest.setSelectedCompanyOrSubsidiaryGroupId(b2BMigrationRequestDataOld.getSelectedCompanyOrSubsidiaryGroupId());
            // This is the one mapping whose names differ: the old template group id fills the new
            // template id field.
            createAgreementRequest.setSelectedAgreementTemplateId(b2BMigrationRequestDataOld.getSelectedAgreementTemplateGroupId());
            createAgreementRequest.setSelectedPartnerProfileGroupId(b2BMigrationRequestDataOld.getSelectedPartnerProfileGroupId());
            createAgreementRequest.setSelectedCompanySystemId(b2BMigrationRequestDataOld.getSelectedCompanySystemId());
            createAgreementRequest.setSelectedCompanySystem(b2BMigrationRequestDataOld.getSelectedCompanySystem());
            createAgreementRequest.setSelectedCompanyTypeSystemId(b2BMigrationRequestDataOld.getSelectedCompanyTypeSystemId());
            createAgreementRequest.setSelectedCompanyTypeSystemVersionId(b2BMigrationRequestDataOld.getSelectedCompanyTypeSystemVersionId());
            createAgreementRequest.setCompanyTypeSystemIdentifierOnCompanySide(b2BMigrationRequestDataOld.getCompanyTypeSystemIdentifierOnCompanySide());
            createAgreementRequest.setSelectedPartnerProfileSystemId(b2BMigrationRequestDataOld.getSelectedPartnerProfileSystemId());
            createAgreementRequest.setSelectedPartnerProfileSystem(b2BMigrationRequestDataOld.getSelectedPartnerProfileSystem());
            createAgreementRequest.setSelectedPartnerProfileTypeSystemId(b2BMigrationRequestDataOld.getSelectedPartnerProfileTypeSystemId());
            createAgreementRequest.setSelectedPartnerProfileTypeSystemVersionId(b2BMigrationRequestDataOld.getSelectedPartnerProfileTypeSystemVersionId());
            createAgreementRequest.setPartnerProfileTypeSystemIdentifierOnPartnerProfileSide(b2BMigrationRequestDataOld.getPartnerProfileTypeSystemIdentifierOnPartnerProfileSide());
            createAgreementRequest.setPartnerProfileTypeSystemIdentifierOnCompanySide(b2BMigrationRequestDataOld.getPartnerProfileTypeSystemIdentifierOnCompanySide());
            createAgreementRequest.setCompanyTypeSystemIdentifierOnPartnerProfileSide(b2BMigrationRequestDataOld.getCompanyTypeSystemIdentifierOnPartnerProfileSide());
            createAgreementRequest.setSelectedB2BScenario(b2BMigrationRequestDataOld.getSelectedB2BScenario());
            createAgreementRequest.setSelectedCompanyChannel(b2BMigrationRequestDataOld.getSelectedCompanyChannel());
            createAgreementRequest.setSelectedPartnerProfileChannel(b2BMigrationRequestDataOld.getSelectedPartnerProfileChannel());

            b2bMigrationRequestData.setCreateAgreementRequest(createAgreementRequest);

            // Reserializing after the request was set and before the update makes the saved item
            // include that change.
            b2BMigrationItem.serializeAdditionalData();
            b2bMigrationItemDao.update(b2BMigrationItem, batchMode);
            counter++;
        }
        log.info("'createAgreementRequest' is initialized for {} B2BMigrationItems", counter);
    }
}
