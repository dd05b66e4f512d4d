package com.garravan.irt.ai.application.chat;

import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.common.model.chat.AiChatSession;
import com.garravan.irt.dao.daowrapper.AiChatSessionDao;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Keeps the chat sessions of the assistant: a session belongs to one user of one organization
 * and remembers the id of the last model response, through which the conversation continues.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AiChatSessionStore {

    private final AiChatSessionDao aiChatSessionDao;

    /**
     * The caller's session with the given id; a new session when no id is given or the id names no
     * session of this user (for example one removed after a week of inactivity).
     */
    public AiChatSession resolveSession(String chatSessionId, AiAuthorizationProfile profile) {
        if (StringUtils.isNotBlank(chatSessionId)) {
            AiChatSession existingSession = aiChatSessionDao.findByIdAndUsername(
                    chatSessionId,
                    profile.getOrganizationId(),
                    profile.getUsername()
            );
            if (existingSession != null) {
                return existingSession;
            }
            log.debug("#resolveSession: chatSessionId={} not found for user={}, starting a new session",
                    chatSessionId, profile.getUsername());
        }

        Date now = new Date();
        AiChatSession newSession = new AiChatSession();
        newSession.setOrganizationId(profile.getOrganizationId());
        newSession.setUsername(profile.getUsername());
        newSession.setCreatedAt(now);
        newSession.setUpdatedAt(now);
        aiChatSessionDao.insert(newSession);
        log.debug("#resolveSession: created chatSessionId={} for user={}", newSession.getId(), profile.getUsername());
        return newSession;
    }

    /**
     * Stores the id of the latest model response of the session and marks the session as used now.
     */
    public void updateLastResponseId(String chatSessionId, String organizationId, String username, String lastResponseId) {
        aiChatSessionDao.updateLastResponseId(chatSessionId, organizationId, username, lastResponseId, new Date());
    }
}
