package com.garravan.irt.dao.migration.v2109;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.migration.AdditionalDataJson;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Binary landscapes transport PI objects as they are, without scenario mapping: the transport
 * configurations of binary PI landscapes get the scenario mapping flag switched off.
 */
@Slf4j
@Service
public class FixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes extends DataMigration {

    private static final String PROPERTY_NAME = "fixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes";

    private final LandscapeDao landscapeDao;
    private final TransportConfigurationDao transportConfigurationDao;

    public FixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            LandscapeDao landscapeDao,
            TransportConfigurationDao transportConfigurationDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.landscapeDao = landscapeDao;
        this.transportConfigurationDao = transportConfigurationDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        LandscapeSearchCriteria criteria = new LandscapeSearchCriteria(organizationId);
        criteria.setPlatforms(List.of(Platform.PRO));
        criteria.setBinaryLandscape(true);
        int updated = 0;
        for (Landscape landscape : landscapeDao.searchByCriteria(criteria, batchMode)) {
            for (TransportConfiguration configuration : transportConfigurationDao.getByLandscapeId(landscape.getId(), batchMode)) {
                String newAdditionalData = AdditionalDataJson.put(configuration.getAdditionalData(), "useScenarioMapping", false);
                if (newAdditionalData != null) {
                    configuration.setAdditionalData(newAdditionalData);
                    transportConfigurationDao.update(configuration, batchMode);
                    updated++;
                }
            }
        }
        log.info("{}: {} transport configurations updated", PROPERTY_NAME, updated);
    }
}
