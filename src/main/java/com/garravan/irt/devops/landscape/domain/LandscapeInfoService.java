/*
 * Assembles one flat list of landscape info responses that mixes ordinary and composite
 * landscapes, told apart by isComposite. The two public methods differ in scope.
 * prepareLandscapeInfos loads everything for the current user's organization.
 * getLandscapeInfosByAgentIdAndObjectGroupId narrows the results to one agent and organization,
 * and filters composite landscapes by the tags linked to one object group. Both list ordinary
 * landscapes first and composite ones second, and both route results through the same two parse
 * methods, so each kind's response shape is built in one place.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.dto.SearchCompositeLandscapesRequest;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.dto.response.LandscapeInfoResponse;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@DomainService
@RequiredArgsConstructor
public class LandscapeInfoService {

    private final LandscapeDao landscapeDao;

    private final LandscapeSearchService landscapeSearchService;

    private final UserSearchService userSearchService;

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    private final TagDao tagDao;

    /**
     * Ordinary landscapes come first in the result and composite ones after; the organization is
     * taken from the current user through userSearchService.
     */
    public List<LandscapeInfoResponse> prepareLandscapeInfos() {
        List<LandscapeInfoResponse> landscapeInfoResponseList = new ArrayList<>();
        landscapeInfoResponseList.addAll(prepareLandscapeInfoResponsesForLandscapes());
        landscapeInfoResponseList.addAll(prepareLandscapeInfoResponsesForCompositeLandscapes());
        return landscapeInfoResponseList;
    }

    /**
     * Ordinary landscapes come straight from the DAO for the agent and organization, without the
     * group filter; only the composite search is narrowed by the object group's tags, and it runs
     * with batch mode false.
     */
    public List<LandscapeInfoResponse> getLandscapeInfosByAgentIdAndObjectGroupId(String agentId, String objectGroupId, String organizationId) {
        boolean batchMode = false;
        List<LandscapeInfoResponse> landscapeInfoResponseList = new ArrayList<>();
        landscapeInfoResponseList.addAll(parseLandscapeInfoResponsesFromLandscapes(
            landscapeDao.getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(agentId, organizationId)
        ));
        landscapeInfoResponseList.addAll(prepareLandscapeInfoResponsesForCompositeLandscapesByAgentIdAndObjectGroupId(
            agentId, objectGroupId, organizationId, false
        ));
        return landscapeInfoResponseList;
    }

    /**
     * The named locals document the positional booleans of getLandscapes; because all six are
     * boolean, swapping their order would compile but change the filter. Composite landscapes are
     * excluded, archived ones are not included, and successors and predecessors are not
     * initialized.
     */
    private List<LandscapeInfoResponse> prepareLandscapeInfoResponsesForLandscapes() {
        boolean excludeLandscapesWithIntegratedTransportManagement = false;
        boolean excludeCompositeLandscapes = true;
        boolean excludeLandscapesWithEnabledReplication = false;
        boolean initSuccessorsAndPredecessors = false;
        boolean includeArchivedLandscapes = false;
        boolean excludeNonFirstLandscapesWithLockedVersionWorkflow = false;
        List<Landscape> landscapes = landscapeSearchService.getLandscapes(
            excludeLandscapesWithIntegratedTransportManagement,
            excludeCompositeLandscapes,
            excludeLandscapesWithEnabledReplication,
            initSuccessorsAndPredecessors,
            includeArchivedLandscapes,
            excludeNonFirstLandscapesWithLockedVersionWorkflow,
            userSearchService.retrieveOrganizationId()
        );
        return parseLandscapeInfoResponsesFromLandscapes(landscapes);
    }

    private List<LandscapeInfoResponse> prepareLandscapeInfoResponsesForCompositeLandscapes() {
        // Restricts the search to the platforms available for composite landscapes and passes an
        // empty id list; the search runs for the current user's organization.
        SearchCompositeLandscapesRequest searchCompositeLandscapesRequest = new SearchCompositeLandscapesRequest();
        searchCompositeLandscapesRequest.setPlatforms(Platform.getAvailablePlatformsForCompositeLandscape());
        searchCompositeLandscapesRequest.setCompositeLandscapeIds(Collections.emptyList());
        List<CompositeLandscape> compositeLandscapes = compositeLandscapeSearchService.searchCompositeLandscapes(
            searchCompositeLandscapesRequest, userSearchService.retrieveOrganizationId(), true
        );
        return parseLandscapeInfoResponsesFromCompositeLandscapes(compositeLandscapes);
    }

    private List<LandscapeInfoResponse> prepareLandscapeInfoResponsesForCompositeLandscapesByAgentIdAndObjectGroupId(
        String agentId, String objectGroupId, String organizationId, boolean batchMode
    ) {
        // Tag ids are those linked to the single object group; collecting them into a set drops
        // duplicates when several links share a tag.
        SearchCompositeLandscapesRequest searchCompositeLandscapesRequest = SearchCompositeLandscapesRequest.builder()
            .platforms(Platform.getAvailablePlatformsForCompositeLandscape())
            .agentId(agentId)
            .tagIds(tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(Collections.singletonList(objectGroupId), batchMode).stream()
                .map(TagToTrackedObjectGroupLink::getTagId)
                .collect(Collectors.toSet()))
            .build();
        List<CompositeLandscape> compositeLandscapes = compositeLandscapeSearchService.searchCompositeLandscapes(
            searchCompositeLandscapesRequest, organizationId, batchMode
        );
        return parseLandscapeInfoResponsesFromCompositeLandscapes(compositeLandscapes);
    }

    /**
     * Maps each landscape one to one, keeping its own items and marking it non-composite; an empty
     * input gives an empty list.
     */
    private List<LandscapeInfoResponse> parseLandscapeInfoResponsesFromLandscapes(List<Landscape> landscapes) {
        List<LandscapeInfoResponse> landscapeInfoResponseList = new ArrayList<>();
        landscapes.forEach(landscape ->
            landscapeInfoResponseList.add(
                LandscapeInfoResponse.builder()
                    .id(landscape.getId())
                    .landscapeName(landscape.getName())
                    .landscapeItemList(landscape.getLandscapeItems())
                    .isComposite(false)
                    .build()
            )
        );
        return landscapeInfoResponseList;
    }

    /**
     * Each composite landscape gets its member landscapes' items flattened into one chain and is
     * marked composite.
     */
    private List<LandscapeInfoResponse> parseLandscapeInfoResponsesFromCompositeLandscapes(List<CompositeLandscape> compositeLandscapes) {
        List<LandscapeInfoResponse> landscapeInfoResponseList = new ArrayList<>();
        compositeLandscapes.forEach(compositeLandscape ->
            landscapeInfoResponseList.add(
                LandscapeInfoResponse.builder()
                    .id(compositeLandscape.getId())
                    .landscapeName(compositeLandscape.getName())
                    .landscapeItemList(getRelatedLandscapeItems(compositeLandscape.getLandscapes()))
                    .isComposite(true)
                    .build()
            )
        );
        return landscapeInfoResponseList;
    }

    /**
     * Builds the item chain from the first landscape's source item, followed by each landscape's
     * first target item in order, so n landscapes give n + 1 items. Example: A to B then B to C
     * gives A, B, C. The list must hold at least one landscape, since get(0) throws on an empty
     * list.
     */
    private List<LandscapeItem> getRelatedLandscapeItems(List<Landscape> landscapes) {
        List<LandscapeItem> landscapeItems = new ArrayList<>();
        landscapeItems.add(landscapes.get(0).getSourceLandscapeItem());
        landscapeItems.addAll(landscapes.stream()
            .map(Landscape::getFirstTargetLandscapeItem)
            .collect(Collectors.toList())
        );
        return landscapeItems;
    }
}
