/*
 * Lists the stored versions of an iFlow and compares two of them. The name-based `listVersions`
 * first resolves the iFlow through the resolution service and then hands the resolved id to the
 * id-based overload. That overload loads the tracked object and collects every object that shares
 * its group id as a version. `compareVersions` checks that both ids are iFlows in the same group,
 * asks the comparison service for a diff report, and flattens the report into `DiffPart` entries
 * through `convertDiffReport` and `processDiffBlock`. No state is kept between calls other than
 * the injected services.
 */
package com.garravan.irt.ai.application.iflow;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.irt.ai.domain.iflow.DiffPart;
import com.garravan.irt.ai.domain.iflow.IflowDiffResult;
import com.garravan.irt.ai.domain.iflow.IflowResolutionResult;
import com.garravan.irt.ai.domain.iflow.IflowVersionEntry;
import com.garravan.irt.ai.domain.iflow.IflowVersionListResult;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.testing.testcase.result.comparison.TrackedObjectsComparisonService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowVersionCapabilityService {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectsComparisonService trackedObjectsComparisonService;
    private final IflowResolutionCapabilityService iflowResolutionCapabilityService;

    public IflowVersionListResult listVersions(
            String iflowId,
            String iflowName,
            String agentSystemName,
            String organizationId,
            boolean batchMode
    ) {
        log.debug("#listVersions: iflowId={}, iflowName={}, agentSystemName={}, organizationId={}",
                iflowId, iflowName, agentSystemName, organizationId);

        // Any status other than RESOLVED returns early with only the status and the candidates,
        // leaving the caller to pick a more specific iFlow.
        IflowResolutionResult resolution = iflowResolutionCapabilityService.resolve(iflowId, iflowName, agentSystemName, organizationId);
        if (resolution.getStatus() != IflowResolutionResult.Status.RESOLVED) {
            return IflowVersionListResult.builder()
                    .resolutionStatus(resolution.getStatus())
                    .candidates(resolution.getCandidates())
                    .build();
        }

        // The id-based overload never sets a resolution status, so its fields are copied into a
        // new result marked RESOLVED. Exceptions it throws for a missing or non-iFlow object
        // propagate unchanged.
        IflowVersionListResult result = listVersions(resolution.getResolvedId(), organizationId, batchMode);
        return IflowVersionListResult.builder()
                .resolutionStatus(IflowResolutionResult.Status.RESOLVED)
                .iflowName(result.getIflowName())
                .trackedObjectId(result.getTrackedObjectId())
                .groupId(result.getGroupId())
                .agentId(result.getAgentId())
                .versions(result.getVersions())
                .build();
    }

    public IflowVersionListResult listVersions(String iflowId, String organizationId, boolean batchMode) {
        log.debug("#listVersions: iflowId={}, organizationId={}", iflowId, organizationId);

        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(iflowId, organizationId, batchMode);
        if (trackedObject == null) {
            throw new IllegalArgumentException("iFlow not found: " + iflowId);
        }

        // Objects of any other type are rejected even when the id exists in the organization.
        if (trackedObject.getObjectType() != TrackedObjectType.CPI_IFLOW) {
            throw new IllegalArgumentException("Tracked object is not an iFlow: " + iflowId);
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        // Every tracked object sharing this group id is treated as one version of the iFlow,
        // including the object that was just loaded.
        trackedObjectSearchCriteria.setGroupIds(List.of(trackedObject.getGroupId()));
        List<TrackedObject> allVersions = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, false, batchMode);
        log.debug("#listVersions: allVersions (count)={}", allVersions.size());

        List<IflowVersionEntry> versions = new ArrayList<>();
        for (TrackedObject versionObject : allVersions) {
            // A Draft that already has a next version is skipped. A Draft with no successor is
            // kept and listed alongside the numbered versions.
            if ("Draft".equals(versionObject.getVersion()) && versionObject.getNextVersionId() != null) {
                continue;
            }
            IflowVersionEntry.IflowVersionEntryBuilder entryBuilder = IflowVersionEntry.builder()
                    .id(versionObject.getId())
                    .version(versionObject.getVersion())
                    .revision(versionObject.getRevision())
                    .displayedName(versionObject.getDisplayedName())
                    .changeBy(versionObject.getChangeBy());
            entryBuilder.lastChangeDate(versionObject.getLastChangeDate());
            versions.add(entryBuilder.build());
        }

        // Versions are ordered newest first; for example, revisions 3, 1 and 2 come out as 3, 2,
        // 1.
        versions.sort(Comparator.comparingInt(IflowVersionEntry::getRevision).reversed());
        log.debug("#listVersions: versions after filtering (count)={}", versions.size());

        // The displayed name is preferred and the technical name is the fallback;
        // `compareVersions` uses the same rule.
        String iflowName = trackedObject.getDisplayedName() != null
                ? trackedObject.getDisplayedName()
                : trackedObject.getName();

        return IflowVersionListResult.builder()
                .iflowName(iflowName)
                .trackedObjectId(trackedObject.getId())
                .groupId(trackedObject.getGroupId())
                .agentId(trackedObject.getAgentId())
                .versions(versions)
                .build();
    }

    public IflowDiffResult compareVersions(String sourceVersionId, String targetVersionId, String organizationId, boolean batchMode) {
        log.debug("#compareVersions: sourceVersionId={}, targetVersionId={}, organizationId={}",
                sourceVersionId, targetVersionId, organizationId);

        // Both objects are fetched before either is checked, so a missing source is reported even
        // when the target is also missing.
        TrackedObject sourceVersion = trackedObjectSearchService.getObjectByIdAndOrganizationId(sourceVersionId, organizationId, batchMode);
        TrackedObject targetVersion = trackedObjectSearchService.getObjectByIdAndOrganizationId(targetVersionId, organizationId, batchMode);

        if (sourceVersion == null) {
            throw new IllegalArgumentException("Source version not found: " + sourceVersionId);
        }
        if (targetVersion == null) {
            throw new IllegalArgumentException("Target version not found: " + targetVersionId);
        }

        if (sourceVersion.getObjectType() != TrackedObjectType.CPI_IFLOW) {
            throw new IllegalArgumentException("Source version is not an iFlow: " + sourceVersionId);
        }
        if (targetVersion.getObjectType() != TrackedObjectType.CPI_IFLOW) {
            throw new IllegalArgumentException("Target version is not an iFlow: " + targetVersionId);
        }

        // The group check stops the comparison of versions that belong to two different iFlows.
        if (!sourceVersion.getGroupId().equals(targetVersion.getGroupId())) {
            throw new IllegalArgumentException(
                    "Source and target versions belong to different iFlows: " +
                            "sourceGroupId=" + sourceVersion.getGroupId() + ", targetGroupId=" + targetVersion.getGroupId()
            );
        }

        log.debug("#compareVersions: sourceVersion={}, targetVersion={}",
                sourceVersion.getVersion(), targetVersion.getVersion());

        // The target version's name labels the whole result.
        String iflowName = targetVersion.getDisplayedName() != null
                ? targetVersion.getDisplayedName()
                : targetVersion.getName();

        try {
            DiffReport diffReport = trackedObjectsComparisonService.compareSimplifiedIFlowPayloadVersions(
                    sourceVersionId, targetVersionId, true, organizationId);

            List<DiffPart> changedParts = convertDiffReport(diffReport, sourceVersion.getVersion(), targetVersion.getVersion());
            log.debug("#compareVersions: diffExists={}, changedParts (count)={}",
                    diffReport.isDiffExists(), changedParts.size());

            return IflowDiffResult.builder()
                    .sourceVersionId(sourceVersionId)
                    .targetVersionId(targetVersionId)
                    .iflowName(iflowName)
                    .changedParts(changedParts)
                    .build();

        } catch (IOException e) {
            // The checked `IOException` from the comparison is rethrown as an unchecked exception
            // that keeps the original as its cause.
            throw new IllegalStateException("Failed to compare iFlow versions: " + e.getMessage(), e);
        }
    }

    private List<DiffPart> convertDiffReport(DiffReport diffReport, String sourceVersion, String targetVersion) {
        // When the report finds no difference, the result is a single "overall" part of type NONE
        // and the blocks are not read.
        if (!diffReport.isDiffExists()) {
            return List.of(DiffPart.builder()
                    .partName("overall")
                    .changeType("NONE")
                    .details("No differences detected between the two versions")
                    .build());
        }

        List<DiffPart> parts = new ArrayList<>();

        List<List<DiffLine>> oldDiffs = diffReport.getOldVersionDifferences();
        List<List<DiffLine>> newDiffs = diffReport.getNewVersionDifferences();

        // The two block lists can differ in length, and a null list counts as empty. For example,
        // with 2 old blocks and 3 new blocks the loop runs three times, and index 2 finds lines
        // only on the new side.
        int blockCount = Math.max(
                oldDiffs != null ? oldDiffs.size() : 0,
                newDiffs != null ? newDiffs.size() : 0
        );

        for (int i = 0; i < blockCount; i++) {
            StringBuilder details = new StringBuilder();
            String elementName = null;

            String oldElementName = processDiffBlock(oldDiffs, i, sourceVersion, details);
            // The builder is still empty before the old block, so any content at this point comes
            // from old lines.
            boolean hasOldLines = !details.isEmpty();
            if (oldElementName != null) {
                elementName = oldElementName;
            }

            // The length is recorded before the new side is appended, so new lines can be told
            // apart from old lines in the same builder.
            int lengthBeforeNew = details.length();
            String newElementName = processDiffBlock(newDiffs, i, targetVersion, details);
            boolean hasNewLines = details.length() > lengthBeforeNew;
            // A name found in the old block wins; the new block's name is used only when the old
            // block has none.
            if (elementName == null && newElementName != null) {
                elementName = newElementName;
            }

            String changeType;
            // Lines on both sides give MODIFIED, only old lines give REMOVED, and only new lines
            // give ADDED. A block whose lines are all unchanged adds no part.
            if (hasOldLines && hasNewLines) {
                changeType = "MODIFIED";
            } else if (hasOldLines) {
                changeType = "REMOVED";
            } else if (hasNewLines) {
                changeType = "ADDED";
            } else {
                continue;
            }

            parts.add(DiffPart.builder()
                    .partName(elementName != null ? elementName : "change_block_" + (i + 1))
                    .changeType(changeType)
                    .details(details.toString().trim())
                    .build());
        }

        // If the report says differences exist but every block was skipped, one generic MODIFIED
        // part is added so the list is never empty.
        if (parts.isEmpty()) {
            parts.add(DiffPart.builder()
                    .partName("overall")
                    .changeType("MODIFIED")
                    .details("Changes detected but no detailed diff blocks available")
                    .build());
        }

        return parts;
    }

    /**
     * Appends the changed lines of one block to `details`, each tagged with the version label, and
     * returns the first non-null element name in the block. It returns null and appends nothing
     * when the list is null or the index is beyond its end.
     */
    private String processDiffBlock(List<List<DiffLine>> diffs, int blockIndex, String versionLabel, StringBuilder details) {
        if (diffs == null || blockIndex >= diffs.size()) return null;

        String elementName = null;
        for (DiffLine line : diffs.get(blockIndex)) {
            if (elementName == null && line.getElementName() != null) {
                elementName = line.getElementName();
            }
            // Lines with no diff type or type NONE are not appended, but they can still supply the
            // element name above.
            if (line.getDiffType() != null && line.getDiffType() != DiffType.NONE) {
                details.append("[").append(versionLabel).append("] ")
                       .append(line.getSourceLine()).append("\n");
            }
        }
        return elementName;
    }
}
