package com.garravan.irt.ai.application.documentation;

import com.garravan.irt.ai.infrastructure.rest.dto.FilterPreviewResponse;
import com.garravan.irt.ai.infrastructure.rest.dto.MatchedIflow;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.RegexUtils;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.service.iflowdocumentation.IflowDocumentationScopeFilter;

import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only preview of which IFlows match the documentation include-by-regex filters. Performs
 * no documentation generation. Uses the org-scoped read path only: the agent is verified to belong
 * to {@code organizationId} before the IFlows are evaluated (tenant isolation).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationFilterPreviewService {

    private static final TrackedObjectType IFLOW_OBJECT_TYPE = TrackedObjectType.CPI_IFLOW;

    private final TrackedObjectDao trackedObjectDao;
    private final AgentSearchService agentSearchService;

    /**
     * @param agentId                the agent whose tracked IFlows are evaluated
     * @param organizationId         organization scope used for the tenant-isolated lookup
     * @param packagesToIncludeRegex regex filter for package names
     * @param iflowsToIncludeRegex   regex filter for IFlow names
     */
    @Transactional(readOnly = true)
    public FilterPreviewResponse previewMatchedObjects(
        String agentId,
        String organizationId,
        String packagesToIncludeRegex,

        String iflowsToIncludeRegex
    ) {
        log.debug("#previewMatchedObjects agentId={}, packagesToIncludeRegex={}, iflowsToIncludeRegex={}",
            agentId, packagesToIncludeRegex, iflowsToIncludeRegex);

        // Runs before any regex check or IFlow lookup, so a caller gets no IFlow data for an agent
        // outside its organization, even when its regexes are valid.
        agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        // Invalid patterns are rejected here instead of failing inside the stream filter, once per
        // IFlow.
        RegexUtils.assertValidRegex(packagesToIncludeRegex, "Documentation packages filter (regex)");
        RegexUtils.assertValidRegex(iflowsToIncludeRegex, "Documentation IFlows filter (regex)");

        // Only the latest tracked version of each IFlow is evaluated, so the preview matches what
        // generation would consider for the same agent.
        List<TrackedObjectShortInfo> iflows = trackedObjectDao.getLatestTrackedObjectShortInfoListByAgentAndObjectType(
            agentId, organizationId, IFLOW_OBJECT_TYPE);

        List<MatchedIflow> matchedObjects = iflows.stream()
            .filter(iflow -> IflowDocumentationScopeFilter.isInScope(
                iflow.getSwcName(), iflow.getName(), packagesToIncludeRegex, iflowsToIncludeRegex
            ))
            .map(iflow -> new MatchedIflow(iflow.getSwcName(), iflow.getName()))
            .sorted(Comparator
                .comparing(MatchedIflow::packageName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                .thenComparing(MatchedIflow::iflowName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
            .toList();

        log.debug("#previewMatchedObjects agentId={} matched={}", agentId, matchedObjects.size());
        // The count equals the list size, so the two values always agree.
        return new FilterPreviewResponse(matchedObjects.size(), matchedObjects);
    }
}
