package com.garravan.irt.dao.migration.v2109;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectUniqueKey;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Fills the tracked object unique key table: one row per agent and object (object type and the hash
 * of the object identity, joined into one key) pointing at the object's group. The identity is the
 * external id with its software component, else the external id, else the name.
 */
@Slf4j
@Service
public class TrackedObjectUniqueKeyTableInitialization extends DataMigration {

    private static final String PROPERTY_NAME = "trackedObjectUniqueKeyTableInitialized";

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectsMapper trackedObjectsMapper;
    private final TrackedObjectsMapper batchTrackedObjectsMapper;

    public TrackedObjectUniqueKeyTableInitialization(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            TrackedObjectDao trackedObjectDao,
            TrackedObjectsMapper trackedObjectsMapper,
            @Qualifier("batchTrackedObjectsMapper") TrackedObjectsMapper batchTrackedObjectsMapper) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectsMapper = trackedObjectsMapper;
        this.batchTrackedObjectsMapper = batchTrackedObjectsMapper;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        TrackedObjectsMapper mapper = batchMode ? batchTrackedObjectsMapper : trackedObjectsMapper;
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .isLastObjects(true)
            .build();

        Set<String> handledKeys = new HashSet<>();
        int inserted = 0;
        int conflicts = 0;
        for (TrackedObject trackedObject : trackedObjectDao.searchByCriteria(searchCriteria, batchMode)) {
            if (trackedObject.getAgentId() == null || trackedObject.getGroupId() == null || trackedObject.getObjectType() == null) {
                continue;
            }
            String uniqueKey = buildUniqueKey(trackedObject);
            // One row per agent and key: the first group met keeps it.
            if (!handledKeys.add(trackedObject.getAgentId() + '|' + uniqueKey)) {
                conflicts++;
                log.warn("{}: unique key {} of agent {} is already taken, group {} is left without a key",
                    PROPERTY_NAME, uniqueKey, trackedObject.getAgentId(), trackedObject.getGroupId());
                continue;
            }
            TrackedObjectUniqueKey existingKey = mapper.selectTrackedObjectUniqueKey(organizationId, trackedObject.getAgentId(), uniqueKey);
            if (existingKey == null) {
                mapper.insertTrackedObjectUniqueKey(new TrackedObjectUniqueKey(organizationId, trackedObject.getAgentId(), uniqueKey, trackedObject.getGroupId()));
                inserted++;
            } else if (!Objects.equals(existingKey.getGroupId(), trackedObject.getGroupId())) {
                conflicts++;
                log.warn("{}: unique key {} of agent {} points at group {}, not at {}",
                    PROPERTY_NAME, uniqueKey, trackedObject.getAgentId(), existingKey.getGroupId(), trackedObject.getGroupId());
            }
        }
        log.info("{}: {} unique keys inserted, {} conflicts", PROPERTY_NAME, inserted, conflicts);
    }

    private static String buildUniqueKey(TrackedObject trackedObject) {
        String identity = StringUtils.firstNonEmpty(trackedObject.getExternalIdAndSwcId(), trackedObject.getExternalId(), trackedObject.getName());
        return trackedObject.getObjectType().name() + ':' + DigestUtils.sha256Hex(StringUtils.defaultString(identity));
    }
}
