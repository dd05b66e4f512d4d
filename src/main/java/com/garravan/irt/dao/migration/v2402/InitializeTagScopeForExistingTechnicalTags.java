package com.garravan.irt.dao.migration.v2402;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.tag.TagScope;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Technical tags were all set by tagging rules before tags had a scope: those without a scope get
 * the scope TAGGING_RULE.
 */
@Slf4j
@Service
public class InitializeTagScopeForExistingTechnicalTags extends DataMigration {

    private static final String PROPERTY_NAME = "initializeTagScopeForExistingTechnicalTags";

    private final TagDao tagDao;

    public InitializeTagScopeForExistingTechnicalTags(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            TagDao tagDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.tagDao = tagDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int updated = 0;
        for (Tag tag : tagDao.searchByCriteria(new TagSearchCriteria(organizationId), batchMode)) {
            if (tag.isTechnical() && tag.getTagScope() == null) {
                tagDao.updateTechnicalTagScopeIfNotDefined(tag.getId(), TagScope.TAGGING_RULE, batchMode);
                updated++;
            }
        }
        log.info("{}: {} technical tags updated", PROPERTY_NAME, updated);
    }
}
