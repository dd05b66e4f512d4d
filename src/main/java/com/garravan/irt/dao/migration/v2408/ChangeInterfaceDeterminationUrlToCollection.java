package com.garravan.irt.dao.migration.v2408;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.AdditionalDataJson;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.databind.node.ObjectNode;

/**
 * An interface determination held one URL ("interfaceDeterminationUrl") and now holds a list
 * ("interfaceDeterminationUrls"): the single URL becomes a one-element list.
 */
@Slf4j
@Service
public class ChangeInterfaceDeterminationUrlToCollection extends DataMigration {

    private static final String PROPERTY_NAME = "changeInterfaceDeterminationUrlToCollection";

    private final TrackedObjectDao trackedObjectDao;

    public ChangeInterfaceDeterminationUrlToCollection(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            TrackedObjectDao trackedObjectDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setObjectTypes(List.of(TrackedObjectType.INTERFACE_DETERMINATION));
        int updated = 0;
        for (TrackedObject trackedObject : trackedObjectDao.searchByCriteria(criteria, batchMode)) {
            ObjectNode additionalData = AdditionalDataJson.read(trackedObject.getAdditionalData());
            if (!additionalData.has("interfaceDeterminationUrl")) {
                continue;
            }
            String url = additionalData.remove("interfaceDeterminationUrl").asString(null);
            if (url != null && !additionalData.has("interfaceDeterminationUrls")) {
                additionalData.putArray("interfaceDeterminationUrls").add(url);
            }
            trackedObject.setAdditionalData(AdditionalDataJson.write(additionalData));
            trackedObjectDao.update(trackedObject, batchMode);
            updated++;
        }
        log.info("{}: {} interface determinations updated", PROPERTY_NAME, updated);
    }
}
