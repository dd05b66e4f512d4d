package com.garravan.irt.dao.migration.v2412;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.CommentPropagationPolicy;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.AdditionalDataJson;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Cloud Integration landscapes without a comment propagation policy keep the original comment of a
 * transported object (PRESERVE_ORIGINAL_COMMENT), as they did before the policy existed.
 */
@Slf4j
@Service
public class InitializeDefaultCommentPropagationPolicyForCpiLandscapes extends DataMigration {

    private static final String PROPERTY_NAME = "initializeDefaultCommentPropagationPolicyForCpiLandscapes";

    private final LandscapeDao landscapeDao;

    public InitializeDefaultCommentPropagationPolicyForCpiLandscapes(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            LandscapeDao landscapeDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.landscapeDao = landscapeDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int updated = 0;
        for (Landscape landscape : landscapeDao.searchByCriteria(LandscapeSearchCriteria.builder(organizationId).platforms(List.of(Platform.CPI)).build(), batchMode)) {
            String newAdditionalData = AdditionalDataJson.putIfAbsent(landscape.getAdditionalData(), "commentPropagationPolicy",
                CommentPropagationPolicy.PRESERVE_ORIGINAL_COMMENT.name());
            if (newAdditionalData != null) {
                landscape.setAdditionalData(newAdditionalData);
                landscapeDao.update(landscape, batchMode);
                updated++;
            }
        }
        log.info("{}: {} landscapes updated", PROPERTY_NAME, updated);
    }
}
