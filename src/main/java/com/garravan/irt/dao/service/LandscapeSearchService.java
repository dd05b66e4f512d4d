/*
 * Spring service that reads an organization's landscapes through the landscape DAO and enriches
 * them with agents, users and OAuth clients. List methods run one criteria search, filter and sort
 * in memory, and, for getLandscapes, fill user info from maps built once for the whole result.
 * Single-landscape lookups all end in the private five-argument getLandscapeByIdAndOrganizationId,
 * which loads the landscape, fetches its agents, hands both to the initialization service and
 * optionally resolves users and clients. getEmailToUserMap collects the emails of reviewers,
 * executors and developers so users come back in one DAO call. A batchMode flag is passed through
 * unchanged to every DAO and initialization call.
 */
package com.garravan.irt.dao.service;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.initialization.LandscapeModelInitializationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * A service for searching landscapes and populating their collections.
 */

@Slf4j
@Service
@RequiredArgsConstructor
public class LandscapeSearchService {

    /**
     * Final fields, so Lombok's RequiredArgsConstructor puts them all in the constructor Spring
     * uses for injection.
     */
    private final AgentDao agentDao;
    private final LandscapeDao landscapeDao;
    private final UserDao userDao;
    private final IrtOauthClientDao irtOauthClientDao;
    private final LandscapeModelInitializationService landscapeModelInitializationService;

    // =======================MINIMAL INFORMATION===========================

    /**
     * Finds all landscapes (archived ones included) for certain organizationId. Doesn't fill in all collections.
     */

    public List<Landscape> getLandscapes(
        boolean excludeLandscapesWithIntegratedTransportManagement,
        boolean excludeCompositeLandscapes,
        String organizationId
    ) {
        // Fixes the other flags: replicated landscapes stay, successors and predecessors are not
        // initialized, archived landscapes are included and locked-version landscapes are not
        // narrowed to the first one.
        return getLandscapes(
            excludeLandscapesWithIntegratedTransportManagement,
            excludeCompositeLandscapes,
            false,
            false,
            true,
            false,
            organizationId
        );
    }

    /**
     * Finds landscapes which match all given criteria. Doesn't fill in all collections.
     */

    public List<Landscape> getLandscapes(
        boolean excludeLandscapesWithIntegratedTransportManagement,
        boolean excludeCompositeLandscapes,
        boolean excludeLandscapesWithEnabledReplication,
        boolean initSuccessorsAndPredecessors,
        boolean includeArchivedLandscapes,
        boolean excludeNonFirstLandscapesWithLockedVersionWorkflow,
        String organizationId
    ) {
        log.debug(
            "#getLandscapes: excludeLandscapesWithIntegratedTransportManagement={}, excludeCompositeLandscapes={}, excludeLandscapesWithEnabledReplication={}, initSuccessorsAndPredecessors={}, includeArchivedLandscapes={}, excludeNonFirstLandscapesWithLockedVersionWorkflow={}, organizationId={}",
            excludeLandscapesWithIntegratedTransportManagement,
            excludeCompositeLandscapes,
            excludeLandscapesWithEnabledReplication,
            initSuccessorsAndPredecessors,
            includeArchivedLandscapes,
            excludeNonFirstLandscapesWithLockedVersionWorkflow,
            organizationId
        );
        // Fixed to false here and passed to every DAO and initialization call below, so this
        // method never runs in batch mode.
        boolean batchMode = false;

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setExcludeLandscapesWithIntegratedTransportManagement(excludeLandscapesWithIntegratedTransportManagement);
        // Null is passed when archived landscapes are wanted and FALSE when they are not, so the
        // archived condition is only set in the second case.
        landscapeSearchCriteria.setArchived(includeArchivedLandscapes ? null : Boolean.FALSE);
        landscapeSearchCriteria.setInitAgentProperties(true);
        // Each filter passes everything while its flag is false. With excludeCompositeLandscapes
        // set, only landscapes with a null composite id remain; with the locked-version flag set,
        // a LOCKED_VERSION landscape stays only if its order number is 1, e.g. orders 1, 2 and 3
        // leave just 1. The peek runs only for landscapes that pass all filters, before the sort
        // by name.
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode)
            .stream()
            .filter(landscape -> !excludeCompositeLandscapes || !Objects.nonNull(landscape.getCompositeLandscapeId()))
            .filter(landscape -> !excludeLandscapesWithEnabledReplication || !landscape.isEnableReplication())
            .filter(landscape -> !excludeNonFirstLandscapesWithLockedVersionWorkflow || landscape.getTransportWorkflow() != TransportWorkflow.LOCKED_VERSION || landscape.getOrderNumber() == 1)
            .peek(landscape ->
                landscapeModelInitializationService.initSuccessorsAndPredecessorsIfNecessary(landscape, initSuccessorsAndPredecessors, batchMode)
            )
            .sorted(Comparator.comparing(Landscape::getName)).collect(Collectors.toList());
        // Built after filtering, so only emails from the landscapes actually returned are looked
        // up.
        Map<String, User> emailToUserMap = getEmailToUserMap(landscapes, organizationId, batchMode);

        IrtOauthClientSearchCriteria irtOauthClientSearchCriteria = new IrtOauthClientSearchCriteria(organizationId);
        // Holds all of the organization's OAuth clients keyed by client name, not only those the
        // landscapes refer to.
        Map<String, IrtOauthClient> clientNameToClientMap = Utils.buildIdToObjectMap(irtOauthClientDao.searchByCriteria(irtOauthClientSearchCriteria, batchMode), IrtOauthClient::getClientName);

        // Every landscape reuses the same two maps, so users and clients take one DAO query each,
        // however many landscapes are returned.
        for (Landscape landscape : landscapes) {
            landscapeModelInitializationService.initUserInfoLists(
                landscape,
                emailToUserMap,
                clientNameToClientMap
            );
        }

        return landscapes;
    }

    /**
     * Searches for landscapes based on passed criteria object.
     *
     * @param landscapeSearchCriteria criteria for searching landscapes
     * @return list of found landscapes
     */

    public List<Landscape> searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria) {
        log.debug("#searchByCriteria: landscapeSearchCriteria={}", landscapeSearchCriteria);

        // Calls the DAO overload that takes no batchMode argument.
        return landscapeDao.searchByCriteria(landscapeSearchCriteria);
    }

    /**
     * Takes all organization's non-binary landscapes and returns their virtual items.
     * Items are filtered based on specified agent system ids.
     */

    public List<LandscapeItem> getVirtualLandscapeItems(String organizationId, List<String> agentSystemIds) {
        log.debug("#getVirtualLandscapeItems(String organizationId, List<String> agentSystemIds): {}, {}", organizationId, agentSystemIds);
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        // Only non-binary landscapes are searched; binary ones are handled by the next method.
        landscapeSearchCriteria.setBinaryLandscape(false);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria);

        List<LandscapeItem> virtualLandscapeItems = new ArrayList<>();

        // With no landscapes the agent query is skipped and an empty list is returned, never null.
        if (CollectionUtils.isNotEmpty(landscapes)) {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setAgentSystemIds(agentSystemIds);
            // Only CPI and API Management agents count. An item whose agent is on another platform
            // is dropped even if that agent's system id is in agentSystemIds.
            agentSearchCriteria.setPlatforms(Arrays.asList(Platform.CPI, Platform.API_MANAGEMENT));
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
            Map<String, Agent> idToAgentMap = Utils.buildIdToObjectMap(agents, Agent::getId);

            for (Landscape landscape : landscapes) {
                for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                    // An item is kept only if it is virtual and its agent is among the matching
                    // agents. Because of the containsKey check, the get on the next line cannot
                    // return null.
                    if (idToAgentMap.containsKey(landscapeItem.getAgentId()) && landscapeItem.isVirtual()) {
                        // Changes the item in place so the caller gets it with its agent's system
                        // id filled in.
                        landscapeItem.setAgentSystemId(idToAgentMap.get(landscapeItem.getAgentId()).getSystemId());
                        virtualLandscapeItems.add(landscapeItem);
                    }
                }
            }
        }

        return virtualLandscapeItems;
    }

    /**
     * Takes all organization's binary landscapes where target (second) landscapeItem uses agent with current systemId.
     */

    public List<Landscape> getBinaryLandscapesWhichContainTargetItemLinkedWithAgentWithCurrentSystemIds(
        String organizationId,
        List<String> agentSystemIds,
        boolean batchMode) {

        // Binary landscapes only, loaded with the caller's batchMode.
        List<Landscape> landscapes = landscapeDao.searchByCriteria(
            LandscapeSearchCriteria.builder(organizationId)
                .binaryLandscape(true)
                .build(),
            batchMode
        );

        // A null or empty DAO result is returned as it is, without querying agents.
        if (CollectionUtils.isNotEmpty(landscapes)) {
            // Collectors.toMap throws IllegalStateException if two agents share an id.
            Map<String, Agent> idToAgentMap =
                agentDao.searchByCriteria(
                    AgentSearchCriteria.builder(organizationId)
                        .agentSystemIds(agentSystemIds)
                        .platforms(Arrays.asList(Platform.CPI, Platform.API_MANAGEMENT)).build(),
                    batchMode
                ).stream().collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

            // Item 1 is taken as the target item, so each binary landscape must have at least two
            // items or get(1) throws. Landscapes whose target agent is not a matching CPI or API
            // Management agent are dropped.
            landscapes = landscapes.stream()
                .filter(landscape -> idToAgentMap.containsKey(landscape.getLandscapeItems().get(1).getAgentId()))
                .collect(Collectors.toList());

            // Every landscape left passed the containsKey filter above, so the map lookup here
            // always finds an agent.
            landscapes.forEach(landscape -> {
                LandscapeItem landscapeItem = landscape.getLandscapeItems().get(1);
                landscapeItem.setAgentSystemId(idToAgentMap.get(landscapeItem.getAgentId()).getSystemId());
            });
        }

        return landscapes;
    }

    // =======================FULL INFORMATION===========================

    /**
     * Retrieves the landscape by id and fails if it wasn't found.
     *
     * @param landscapeId    id for searching
     * @param organizationId organization id for searching
     * @param landscapeLabel landscape label for error message in case landscape wasn't found
     * @param batchMode      batch mode
     * @return found landscape
     */

    public Landscape getLandscapeByIdAndOrganizationIdOrFailIfNotFound(String landscapeId, String organizationId, String landscapeLabel, boolean batchMode) {
        // Goes through the batchMode switch, so the landscape comes back without additional
        // collections and without recursive initialization.
        Landscape landscape = getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        // The error message joins the caller's label with the id.
        Assert.notNull(landscape, landscapeLabel + " wasn't found by id " + landscapeId);
        return landscape;
    }

    /**
     * Searches for landscape by id and organization id.
     *
     * @param id             landscape id
     * @param organizationId organization id
     * @return landscape model
     */

    public Landscape getLandscapeByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getLandscapeByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        // Loads the landscape alone: no user or client collections, no recursion, not in batch
        // mode.
        return getLandscapeByIdAndOrganizationId(id, organizationId, false, false, false);
    }

    /**
     * Searches a landscape by id with hierarchy of successors and predecessors
     */

    public Landscape getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(String id, String organizationId, boolean initRecursively,
                                                                                    boolean batchMode) {
        log.debug("#getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(String id, String organizationId, boolean initRecursively, boolean batchMode): {}, {}, {}, {}", id, organizationId, initRecursively, batchMode);
        // Always asks for additional collections; the caller decides on recursion and batch mode.
        return getLandscapeByIdAndOrganizationId(id, organizationId, true, initRecursively, batchMode);
    }

    /**
     * Gets landscape by id and organization id and validates that landscape items contain item with target agent id
     */

    public Landscape getAndValidateThatLandscapeContainsItemWithAgentId(String landscapeId, String organizationId, String agentId, boolean batchMode) {
        // Loaded with additional collections and recursive initialization before the agent check.
        Landscape landscape = getLandscapeByIdAndOrganizationId(landscapeId, organizationId, true, true, batchMode);

        boolean doesContainLandscapeIdWithCurrentAgentId = false;
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            // Compares the agent id of every item with no early exit; whether an item is virtual
            // is not checked here.
            doesContainLandscapeIdWithCurrentAgentId |= landscapeItem.getAgentId().equals(agentId);
        }

        // Throws IllegalStateException naming the landscape when no item matched; otherwise the
        // fully initialized landscape is returned.
        if (!doesContainLandscapeIdWithCurrentAgentId) {
            throw new IllegalStateException(String.format("Landscape with name %s doesn't contain non virtual landscape item for agent with id %s", landscape.getName(), agentId));
        }

        return landscape;
    }

    /**
     * Finds landscape by id and organization id
     *
     * @param id             landscape id
     * @param organizationId organization id
     * @param batchMode      batch mode
     * @return landscape model
     */

    public Landscape getLandscapeByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        log.debug("#getLandscapeByIdAndOrganizationId(String id, String organizationId, boolean batchMode): {}, {}, {}", id, organizationId, batchMode);
        // Both branches end in the private loader with additional collections and recursion
        // switched off; only the batch-mode value differs.
        if (batchMode) {
            return getLandscapeByIdAndOrganizationIdBatchMode(id, organizationId);
        } else {
            return getLandscapeByIdAndOrganizationId(id, organizationId);
        }
    }

    /**
     * Gets landscape using name and organization id
     *
     * @param name landscape name
     * @param organizationId landscape organization id
     * @param batchMode batch mode
     * @return landscape model
     */

    public Landscape getLandscapeByNameAndOrganizationId(String name, String organizationId, boolean batchMode) {
        log.debug("#getLandscapeByNameAndOrganizationId(String name, String organizationId, boolean batchMode): {}, {}, {}", name, organizationId, batchMode);

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        // Only the name is added to the criteria; the search still runs in the given organization.
        landscapeSearchCriteria.setName(name);

        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        // Throws IllegalStateException when nothing matches; if several landscapes share the name,
        // the first one the DAO returns is used.
        if (CollectionUtils.isEmpty(landscapes)) {
            throw new IllegalStateException(String.format("Can't find landscape by name %s", name));
        } else {
            return landscapes.get(0);
        }
    }

    /**
     * Retrieves single landscape by id and organization id in a batch mode.
     *
     * @param id             landscape id
     * @param organizationId organization id
     * @return landscape model
     */

    public Landscape getLandscapeByIdAndOrganizationIdBatchMode(String id, String organizationId) {
        log.debug("#getLandscapeByIdAndOrganizationIdBatchMode(String id, String organizationId): {}, {}", id, organizationId);
        // Same as the two-argument lookup but in batch mode: the landscape alone, with no
        // additional collections or recursion.
        return getLandscapeByIdAndOrganizationId(id, organizationId, false, false, true);
    }

    /**
     * Gets all available successors for the current landscape. This operation is possible only for binary landscape.
     *
     * @param landscapeId    landscape id, for which we're looking for successors
     * @param organizationId organization id
     * @return list of all available successors for the current landscape
     */

    public List<Landscape> getPotentialSuccessorsForLandscape(String landscapeId, String organizationId) {
        log.debug("#getPotentialSuccessorsForLandscape(String landscapeId, String organizationId): {}, {}", landscapeId, organizationId);
        boolean batchMode = false;
        // Initialized non-recursively, which is enough to read the direct successors used below.
        Landscape landscape = getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(landscapeId, organizationId, false, batchMode);
        // Binary landscapes are read as a source item at index 0 and a target item at index 1; the
        // code below relies on that layout.
        if (!landscape.isBinary()) {
            throw new IllegalStateException("This operation is possible only for binary landscapes");
        }

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setBinaryLandscape(true);
        // Every binary landscape in the organization is a candidate, including this landscape
        // itself.
        List<Landscape> potentialSuccessorsOrPredecessors = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        final LandscapeItem targetLandscapeItem = landscape.getLandscapeItems().get(1);

        // Ids of direct successors, used to leave out landscapes already linked.
        List<String> alreadyAssignedSuccessors = Utils.getValuesList(landscape.getSuccessors(), Landscape::getId);

        // A candidate must start where this landscape ends: its source agent equals this
        // landscape's target agent. For example, if this landscape goes from agent X to agent Y, a
        // candidate going from Y to Z qualifies unless it is already a successor or is this same
        // landscape.
        return potentialSuccessorsOrPredecessors.stream()
            .filter(currentLandscape ->
                currentLandscape.getLandscapeItems().get(0).getAgentId().equals(targetLandscapeItem.getAgentId())
                    && !alreadyAssignedSuccessors.contains(currentLandscape.getId())
                    && !currentLandscape.getId().equals(landscapeId)
            )
            .collect(Collectors.toList());
    }

    /**
     * Gets all available predecessors for the current landscape. This operation is possible only for binary landscape.
     *
     * @param landscapeId    landscape id, for which we're looking for predecessors
     * @param organizationId organization id
     * @return list of all available predecessors for the current landscape
     */

    public List<Landscape> getPotentialPredecessorsForLandscape(String landscapeId, String organizationId) {
        log.debug("#getPotentialPredecessorsForLandscape(String landscapeId, String organizationId): {}, {}", landscapeId, organizationId);
        boolean batchMode = false;
        // Initialized non-recursively, which is enough to read the direct predecessors used below.
        Landscape landscape = getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(landscapeId, organizationId, false, batchMode);
        if (!landscape.isBinary()) {
            throw new IllegalStateException("This operation is possible only for binary landscapes");
        }

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setBinaryLandscape(true);
        List<Landscape> potentialSuccessorsOrPredecessors = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        // Mirrors the successor search: this landscape's source agent (item 0) is the one matched
        // against each candidate's target agent.
        final LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
        List<String> alreadyAssignedPredecessors = Utils.getValuesList(landscape.getPredecessors(), Landscape::getId);

        // A candidate qualifies when it ends where this landscape starts. For example, if this
        // landscape goes from Y to Z, a candidate going from X to Y is kept unless it is already a
        // predecessor or is this same landscape.
        return potentialSuccessorsOrPredecessors.stream()
            .filter(currentLandscape ->
                currentLandscape.getLandscapeItems().get(1).getAgentId().equals(sourceLandscapeItem.getAgentId())
                    && !alreadyAssignedPredecessors.contains(currentLandscape.getId())
                    && !currentLandscape.getId().equals(landscapeId)
            )
            .collect(Collectors.toList());
    }

    // =======================FULL INFORMATION PRIVATE METHODS===========================

    private Landscape getLandscapeByIdAndOrganizationId(String id, String organizationId, boolean initAdditionalCollections, boolean initRecursively, boolean batchMode) {
        // Private method that every single-landscape lookup above ends in. It throws
        // IllegalStateException rather than returning null when no landscape matches the id and
        // organization.
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (landscape == null) {
            throw new IllegalStateException(String.format("Couldn't find Landscape by id %s", id));
        }
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // Fetches agents of every platform Platform.getAvailablePlatformsForLandscape returns,
        // loaded once and handed to the initialization service.
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForLandscape());
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        // Passed in empty and read again only after initialization, so the landscapes the
        // initialization service adds to it are the ones that get user info.
        List<Landscape> landscapesToFindAdditionalCollections = new ArrayList<>();
        landscapeModelInitializationService.initLandscapeRecursivelyIfNeeds(
            landscape,
            landscapesToFindAdditionalCollections,
            agents,
            initAdditionalCollections,
            initRecursively,
            true,
            true,
            batchMode
        );
        // User and client maps are built only when additional collections are requested. They are
        // built once for all collected landscapes, so each needs a single DAO query.
        if (initAdditionalCollections) {
            Map<String, User> emailToUserMap = getEmailToUserMap(landscapesToFindAdditionalCollections, organizationId, batchMode);

            IrtOauthClientSearchCriteria irtOauthClientSearchCriteria = new IrtOauthClientSearchCriteria(organizationId);
            Map<String, IrtOauthClient> clientNameToClientMap = Utils.buildIdToObjectMap(irtOauthClientDao.searchByCriteria(irtOauthClientSearchCriteria, batchMode), IrtOauthClient::getClientName);

            for (Landscape landscapesToFindReviewer : landscapesToFindAdditionalCollections) {
                landscapeModelInitializationService.initUserInfoLists(
                    landscapesToFindReviewer,
                    emailToUserMap,
                    clientNameToClientMap
                );
            }
        }
        return landscape;
    }

    /**
     * Builds a map from email to user covering everyone named in the given landscapes. Emails with
     * no matching user are simply absent from the result.
     */
    private Map<String, User> getEmailToUserMap(List<Landscape> landscapes, String organizationId, boolean batchMode) {
        // A set, so an email listed in several landscapes or roles is sent to the user DAO only
        // once.
        Set<String> userEmails = new HashSet<>();
        for (Landscape landscape : landscapes) {
            // Reviewer emails are collected only when transport approval is required; executor and
            // developer emails likewise depend on their restrict flags.
            if (landscape.isRequireTransportApproval()) {
                userEmails.addAll(landscape.getDeserializedAdditionalData().getTransportReviewerEmails());
            }
            if (landscape.getDeserializedAdditionalData().isRestrictExecution()) {
                userEmails.addAll(landscape.getDeserializedAdditionalData().getTransportExecutorEmails());
            }
            if (landscape.getDeserializedAdditionalData().isRestrictAccess()) {
                userEmails.addAll(landscape.getDeserializedAdditionalData().getLandscapeDevelopers());
            }
            // Only CPI landscapes look at per-item reviewers.
            if (Platform.CPI.equals(landscape.getPlatform())) {
                for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                    // Every item of a CPI landscape gets a fresh empty reviewer list here,
                    // including items that don't require approval. Calling this method changes the
                    // landscapes it is given.
                    landscapeItem.setReviewers(new ArrayList<>());
                    if (landscapeItem.isRequireApproval()) {
                        userEmails.addAll(landscapeItem.getDeserializedAdditionalData().getReviewerEmails());
                    }
                }
            }
        }
        // One user query for all collected emails; the result is keyed by each user's email.
        return Utils.buildIdToObjectMap(
            userDao.getByOrganizationIdAndEmails(organizationId, new ArrayList<>(userEmails), batchMode),
            User::getEmail
        );
    }
}
