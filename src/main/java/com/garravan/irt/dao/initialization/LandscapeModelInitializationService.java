package com.garravan.irt.dao.initialization;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.projection.UserInfo;
import com.garravan.irt.dao.daowrapper.LandscapeDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Fills the parts of a landscape model that are not stored in its own row: the agents of its
 * items, its successors and predecessors, and the user info lists built from the stored emails.
 */
@Service
@RequiredArgsConstructor
public class LandscapeModelInitializationService {

    private final LandscapeDao landscapeDao;

    /**
     * Loads the landscapes that follow and precede this one when asked to.
     */
    public void initSuccessorsAndPredecessorsIfNecessary(Landscape landscape, boolean initSuccessorsAndPredecessors, boolean batchMode) {
        if (!initSuccessorsAndPredecessors) {
            return;
        }
        landscape.setSuccessors(landscapeDao.getSuccessorsByLandscapeIdAndOrganizationId(landscape.getId(), landscape.getOrganizationId(), batchMode));
        landscape.setPredecessors(landscapeDao.getPredecessorsByLandscapeIdAndOrganizationId(landscape.getId(), landscape.getOrganizationId(), batchMode));
    }

    /**
     * Initializes the landscape and, when initRecursively is set, its successors and predecessors
     * in turn; every landscape initialized is added to initializedLandscapes.
     */
    public void initLandscapeRecursivelyIfNeeds(Landscape landscape, List<Landscape> initializedLandscapes, List<Agent> agents,
                                                boolean initAdditionalCollections, boolean initRecursively,
                                                boolean initSuccessors, boolean initPredecessors, boolean batchMode) {
        if (landscape == null || initializedLandscapes.stream().anyMatch(initialized -> Objects.equals(initialized.getId(), landscape.getId()))) {
            return;
        }
        initializedLandscapes.add(landscape);
        initAgents(landscape, agents);
        if (!initAdditionalCollections) {
            return;
        }
        if (initSuccessors) {
            List<Landscape> successors = landscapeDao.getSuccessorsByLandscapeIdAndOrganizationId(landscape.getId(), landscape.getOrganizationId(), batchMode);
            landscape.setSuccessors(successors);
            if (initRecursively) {
                successors.forEach(successor -> initLandscapeRecursivelyIfNeeds(successor, initializedLandscapes, agents, true, true, true, false, batchMode));
            }
        }
        if (initPredecessors) {
            List<Landscape> predecessors = landscapeDao.getPredecessorsByLandscapeIdAndOrganizationId(landscape.getId(), landscape.getOrganizationId(), batchMode);
            landscape.setPredecessors(predecessors);
            if (initRecursively) {
                predecessors.forEach(predecessor -> initLandscapeRecursivelyIfNeeds(predecessor, initializedLandscapes, agents, true, true, false, true, batchMode));
            }
        }
    }

    /**
     * Builds the reviewer, executor and developer lists of the landscape, and the reviewer lists
     * of its CPI items, from the stored emails; an email of an OAuth client name gives the
     * client's technical user.
     */
    public void initUserInfoLists(Landscape landscape, Map<String, User> emailToUserMap, Map<String, IrtOauthClient> clientNameToClientMap) {
        Landscape.AdditionalData additionalData = landscape.getDeserializedAdditionalData();
        landscape.setReviewers(toUserInfos(additionalData.getTransportReviewerEmails(), emailToUserMap, clientNameToClientMap));
        landscape.setExecutors(toUserInfos(additionalData.getTransportExecutorEmails(), emailToUserMap, clientNameToClientMap));
        landscape.setDevelopers(toUserInfos(additionalData.getLandscapeDevelopers(), emailToUserMap, clientNameToClientMap));
        if (landscape.getLandscapeItems() != null) {
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                if (landscapeItem.isRequireApproval()) {
                    landscapeItem.setReviewers(toUserInfos(landscapeItem.getDeserializedAdditionalData().getReviewerEmails(), emailToUserMap, clientNameToClientMap));
                }
            }
        }
    }

    private void initAgents(Landscape landscape, List<Agent> agents) {
        if (landscape.getLandscapeItems() == null || agents == null) {
            return;
        }
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            agents.stream()
                .filter(agent -> Objects.equals(agent.getId(), landscapeItem.getAgentId()))
                .findFirst()
                .ifPresent(landscapeItem::setAgent);
        }
    }

    private static List<UserInfo> toUserInfos(List<String> emails, Map<String, User> emailToUserMap, Map<String, IrtOauthClient> clientNameToClientMap) {
        List<UserInfo> userInfos = new ArrayList<>();
        if (emails == null) {
            return userInfos;
        }
        for (String email : emails) {
            User user = emailToUserMap.get(email);
            IrtOauthClient client = clientNameToClientMap.get(email);
            if (user != null) {
                userInfos.add(new UserInfo(user.getId(), user.getName(), user.getEmail()));
            } else if (client != null) {
                userInfos.add(new UserInfo(client.getId(), client.getClientName(), email));
            } else {
                userInfos.add(new UserInfo(null, email, email));
            }
        }
        return userInfos;
    }
}
