/*
 * Builds CompositeLandscape models from the individual Landscape records that share a composite
 * landscape id, all read through LandscapeDao. Lookup by id queries the landscapes of one
 * composite id within an organization and assembles them into one model. The search method groups
 * all matching landscapes by composite id, builds one model per group, and then drops those that
 * fail the request's archive, agent and tag filters. findNextLandscapeId relies on the order of
 * the landscapes in the assembled model to step to the following one. The batchMode flag is passed
 * unchanged to every DAO query.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.exception.ModelValidationException;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.dto.SearchCompositeLandscapesRequest;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Provides functionality to work with composite landscapes
 *
 */
@DomainService
@RequiredArgsConstructor
@Slf4j
public class CompositeLandscapeSearchService {

    /**
     * Sole data source; every method here reads landscapes through it and writes nothing back.
     */
    private final LandscapeDao landscapeDao;

    /**
     * Searches composite landscape by id
     *
     * @param compositeLandscapeId id of composite landscape
     * @param organizationId       organization id
     * @param batchMode            batch mode flag passed to the landscape search
     */
    public CompositeLandscape getCompositeLandscapeById(String compositeLandscapeId, String organizationId, boolean batchMode) {
        // Null ids raise ModelValidationException in the Optional variant; a search with no
        // landscapes becomes an IllegalArgumentException naming the id.
        return getCompositeLandscapeByIdAsOptional(compositeLandscapeId, organizationId, batchMode)
            .orElseThrow(() -> new IllegalArgumentException("Couldn't find composite landscape by id " + compositeLandscapeId));
    }

    /**
     * Returns empty when no landscape of the organization carries the given composite id;
     * otherwise every found landscape is combined into one model.
     */
    public Optional<CompositeLandscape> getCompositeLandscapeByIdAsOptional(String compositeLandscapeId,
                                                                            String organizationId, boolean batchMode) {
        log.debug("#getCompositeLandscapeById(String compositeLandscapeId, String organizationId, boolean batchMode): {}, {}, {}", compositeLandscapeId, organizationId, batchMode);
        if (compositeLandscapeId == null) {
            throw new ModelValidationException("Composite landscape id is not defined");
        }
        if (organizationId == null) {
            throw new ModelValidationException("Organization id is not defined");
        }

        // The criteria hold a single composite id, so every returned landscape belongs to the same
        // composite landscape.
        List<Landscape> foundLandscapes = landscapeDao.searchByCriteria(
            LandscapeSearchCriteria.builder(organizationId)
                .compositeLandscapeIds(Collections.singletonList(compositeLandscapeId))
                .build(),
            batchMode
        );
        if (foundLandscapes.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(CompositeLandscape.createFromLandscapes(foundLandscapes));
        }
    }

    /**
     * Searches list of composite landscapes by <code>SearchCompositeLandscapesRequest</code>
     *
     * @param searchRequest search criteria
     * @param organizationId organization id
     * @param batchMode batch mode flag passed to the landscape search
     * @return list of composite landscapes
     */
    public List<CompositeLandscape> searchCompositeLandscapes(SearchCompositeLandscapesRequest searchRequest,
                                                              String organizationId, boolean batchMode) {
        log.debug(
            "#searchCompositeLandscapes(GetCompositeLandscapesRequest searchRequest, String organizationId, boolean batchMode): {}, {}, {}",
            searchRequest, organizationId, batchMode
        );
        if (searchRequest == null) {
            throw new ModelValidationException("Search request is not defined");
        }
        // PRO is rejected only when platforms are given; a null platform list skips this check and
        // is passed to the criteria as null.
        if (searchRequest.getPlatforms() != null && searchRequest.getPlatforms().contains(Platform.PRO)) {
            throw new ModelValidationException("PRO platform is not supported for current functionality");
        }

        // Asks the DAO to leave out landscapes without a composite id, then groups the rest by
        // that id. Example: landscapes A and B with id c1 and C with c2 give {c1: [A, B], c2:
        // [C]}.
        Map<String, List<Landscape>> compositeLandscapeIdToLandscapesMap = landscapeDao
            .searchByCriteria(
                LandscapeSearchCriteria.builder(organizationId)
                    .compositeLandscapeIds(searchRequest.getCompositeLandscapeIds())
                    .compositeLandscapeIdIsNotEmpty(true)
                    .platforms(searchRequest.getPlatforms())
                    .initAgentProperties(true)
                    .build(),
                batchMode)
                .stream()
                .collect(Collectors
                    .groupingBy(Landscape::getCompositeLandscapeId, Collectors.mapping(Function.identity(), Collectors.toList()))
                );

        List<CompositeLandscape> compositeLandscapes = new ArrayList<>();
        compositeLandscapeIdToLandscapesMap.forEach((compositeLandscapeId, landscapes) -> {
            // A failure while building one composite landscape is logged and only that group is
            // skipped, so the rest of the search still returns.
            try {
                CompositeLandscape compositeLandscape = CompositeLandscape.createFromLandscapes(landscapes);
                compositeLandscapes.add(compositeLandscape);
            } catch (Exception ex) {
                log.error(String.format("Couldn't create model for composite landscape %s: ", compositeLandscapeId), ex);
            }
        });

        // Filtering runs after assembly because archived state, agents and tags are checked on the
        // composite model, not in the query.
        return compositeLandscapes.stream()
            .filter(compositeLandscape -> checkFilters(searchRequest, compositeLandscape))
            .collect(Collectors.toList());
    }

    /**
     * Finds id of the next landscape in the chain of the composite landscape
     *
     * @param currentLandscape current landscape
     * @param batchMode        batch mode flag passed to the landscape search
     * @return landscape id
     */
    public String findNextLandscapeId(Landscape currentLandscape, boolean batchMode) {
        CompositeLandscape compositeLandscape = getCompositeLandscapeById(
            currentLandscape.getCompositeLandscapeId(), currentLandscape.getOrganizationId(), batchMode
        );
        // indexOf depends on Landscape equality and on the order of landscapes in the composite
        // model.
        int indexOfCurrentLandscape = compositeLandscape.getLandscapes().indexOf(currentLandscape);
        // Example: in a chain of three landscapes, the one at index 2 equals size - 1 and throws;
        // the one at index 1 returns the id at index 2.
        if (indexOfCurrentLandscape == compositeLandscape.getLandscapes().size() - 1) {
            throw new IllegalArgumentException(String.format(
                "It's not possible to perform next ticket creation because landscape %s is the last in the chain",
                currentLandscape.getName()
            ));
        }
        return compositeLandscape.getLandscapes().get(indexOfCurrentLandscape + 1).getId();
    }

    /**
     * Returns true only if the composite passes the archive check and every filter the request
     * actually sets.
     */
    private boolean checkFilters(SearchCompositeLandscapesRequest searchRequest, CompositeLandscape compositeLandscape) {
        // Archived composites are rejected unless the request includes them, whatever the other
        // filters say.
        if (!searchRequest.isIncludeArchivedLandscapes() && compositeLandscape.isArchived()) {
            return false;
        }

        boolean result = true;

        // The agent filter applies only when agentId is not blank.
        if (StringUtils.isNoneBlank(searchRequest.getAgentId())) {
            result = compositeLandscape.doesContainLandscapeWithCurrentAgent(searchRequest.getAgentId());
        }

        // The &= means both the agent and tag filters must pass; the tag filter needs at least one
        // shared id. Example: request tags {t1, t2} and composite tags {t2} intersect in {t2}, so
        // it passes.
        if (CollectionUtils.isNotEmpty(searchRequest.getTagIds())) {
            result &= !SetUtils.intersection(searchRequest.getTagIds(), compositeLandscape.getAllTagIds()).isEmpty();
        }

        return result;
    }
}
