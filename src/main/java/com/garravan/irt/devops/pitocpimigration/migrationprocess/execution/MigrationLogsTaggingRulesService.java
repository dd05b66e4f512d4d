package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Tells the user, in the migration log, which tags the tagging rules gave the migrated PI object and its children
 * (ICOs, interface determinations ...), since the migrated iFlow does not get them by itself.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationLogsTaggingRulesService {

    private final TagDao tagDao;

    public void addInformationAboutTaggingRuleTagsRelatedToIntegrationObjectAndItsChildren(MigrationLogData migrationLogData,
                                                                                         IntegrationObject integrationObject,
                                                                                         List<TrackedObject> childTrackedObjects) {
        Set<String> groupIds = new HashSet<>();
        if (integrationObject.getTrackedObjectGroupId() != null) {
            groupIds.add(integrationObject.getTrackedObjectGroupId());
        }
        for (TrackedObject trackedObject : CollectionUtils.emptyIfNull(childTrackedObjects)) {
            groupIds.add(trackedObject.getGroupId());
        }
        boolean batchMode = false;
        List<TagToTrackedObjectGroupLink> links = tagDao.selectTagToTrackedObjectGroupLinksForTaggingRulesAndInitTagNameAndTrackedObjectShortInfo(
            integrationObject.getOrganizationId(), batchMode);
        for (TagToTrackedObjectGroupLink link : CollectionUtils.emptyIfNull(links)) {
            if (!groupIds.contains(link.getTrackedObjectGroupId())) {
                continue;
            }
            String objectName = link.getTrackedObjectShortInfo() != null ? link.getTrackedObjectShortInfo().getName() : link.getTrackedObjectGroupId();
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.INFO,
                MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                String.format("Tag '%s' is assigned to '%s' by a tagging rule. Define a tagging rule for the migrated IFlow if it needs the tag too.",
                    link.getTagName(), objectName),
                integrationObject.getTitle()
            );
        }
    }
}
