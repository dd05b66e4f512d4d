package com.garravan.irt.dao.migration.v2506;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Stores the organization default for comparing XML attributes in test runs, switched on (the default
 * of the comparison settings), for organizations that have no value for it yet.
 */
@Slf4j
@Service
public class InitializeDefaultCompareXmlAttributesProperty extends DataMigration {

    private static final String PROPERTY_NAME = "initializeDefaultCompareXmlAttributesProperty";
    private static final String COMPARE_XML_ATTRIBUTES_PROPERTY = "compareXmlAttributes";

    public InitializeDefaultCompareXmlAttributesProperty(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, COMPARE_XML_ATTRIBUTES_PROPERTY, batchMode);
        if (property == null) {
            propertyDao.insert(new Property(organizationId, COMPARE_XML_ATTRIBUTES_PROPERTY, "true"), batchMode);
            log.info("{}: property {} set to true", PROPERTY_NAME, COMPARE_XML_ATTRIBUTES_PROPERTY);
        }
    }
}
