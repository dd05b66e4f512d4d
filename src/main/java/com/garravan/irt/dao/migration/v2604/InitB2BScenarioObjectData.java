/*
 * Moves B2B scenario object data out of the additional-data JSON of CPI integration object data
 * and into records of its own, one organization per call. processForOrganization searches
 * B2B_SCENARIO integration objects with object-data initialization requested and reads each
 * result's CPI data. Where that data's JSON holds a non-null b2BScenarioObjectData entry, it binds
 * the entry to B2BScenarioObjectData, links it to the CPI data id and inserts it, then
 * reserializes and updates the CPI data. batchMode is passed through to the search and to every
 * DAO call.
 */
package com.garravan.irt.dao.migration.v2604;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.B2BScenarioObjectDataDao;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;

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
public class InitB2BScenarioObjectData extends DataMigration {

    private static final String PROPERTY_NAME = "b2BScenarioObjectDataIsInitialized";

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final B2BScenarioObjectDataDao b2BScenarioObjectDataDao;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final ObjectMapper jsonMapper;

    public InitB2BScenarioObjectData(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        IntegrationObjectSearchService integrationObjectSearchService,
        B2BScenarioObjectDataDao b2BScenarioObjectDataDao,
        CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao,
        ObjectMapper jsonMapper
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.b2BScenarioObjectDataDao = b2BScenarioObjectDataDao;
        this.cpiIntegrationObjectDataDao = cpiIntegrationObjectDataDao;
        this.jsonMapper = jsonMapper;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        log.debug("Processing B2BScenarioObjectData for organization {}, batchMode={}", organizationId, batchMode);
        // The criteria are scoped to the organization, restricted to B2B_SCENARIO objects and ask
        // for object data to be initialized; the loop then reads getCpiIntegrationObjectData from
        // each result.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.B2B_SCENARIO);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        // Counts only objects for which a record was inserted; skipped objects are left out of the
        // logged total.
        int numberOfInsertedB2BScenarioDataObjects = 0;
        for (IntegrationObject integrationObject : integrationObjects) {
            CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
            JSONObject cpiIntegrationObjectDataAdditionalDataJsonObject = new JSONObject(cpiIntegrationObjectData.getAdditionalData());
            // Skips JSON that lacks the entry, such as {}, or holds an explicit null, such as
            // {"b2BScenarioObjectData": null}; neither case reaches the insert or the update
            // below.
            if (!cpiIntegrationObjectDataAdditionalDataJsonObject.has("b2BScenarioObjectData") || cpiIntegrationObjectDataAdditionalDataJsonObject.isNull("b2BScenarioObjectData")) {
                continue;
            }
            // getJSONObject throws JSONException when the entry exists but is not an object, for
            // example a string; the exception propagates out of this method.
            JSONObject b2BScenarioObjectDataJsonObject = cpiIntegrationObjectDataAdditionalDataJsonObject.getJSONObject("b2BScenarioObjectData");
            // Bound through the helper so that a Jackson failure carries the target type name.
            B2BScenarioObjectData b2BScenarioObjectDataOld = deserializeB2BScenarioObjectData(b2BScenarioObjectDataJsonObject.toString());

            // Set before the insert so the new record carries the id of the CPI data it was read
            // from.
            b2BScenarioObjectDataOld.setCpiIntegrationObjectDataId(cpiIntegrationObjectData.getId());
            b2BScenarioObjectDataDao.insert(b2BScenarioObjectDataOld, batchMode);

            // For each object that passed the skip check, the CPI data is reserialized from its
            // in-memory model and saved after the insert, in that order.
            cpiIntegrationObjectData.serializeAdditionalData();
            cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);

            numberOfInsertedB2BScenarioDataObjects++;
        }
        log.info("'b2BScenarioObjectData' migrated {} records for organization {}", numberOfInsertedB2BScenarioDataObjects, organizationId);
    }

    /**
     * Binds a JSON string to B2BScenarioObjectData; a JacksonException is rethrown as a
     * RuntimeException that names the type and keeps the cause, which ends processing for the
     * organization.
     */
    private B2BScenarioObjectData deserializeB2BScenarioObjectData(String b2BScenarioObjectDataJsonObject) {
        try {
            return jsonMapper.readValue(b2BScenarioObjectDataJsonObject, B2BScenarioObjectData.class);
        } catch (JacksonException e) {
            throw new RuntimeException("Deserialization failed for type: " + B2BScenarioObjectData.class.getSimpleName(), e);
        }
    }
}
