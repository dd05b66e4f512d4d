/*
 * Deletes AI chat sessions that have not been updated for seven days, one organization at a time.
 * It computes a single cutoff, gets the active organization ids from the organization DAO, and for
 * each one asks the session DAO for up to 1000 ids last updated before the cutoff. It then deletes
 * those ids within that same organization. A failure for one organization is logged, and the loop
 * goes on to the next.
 */
package com.garravan.irt.ai.application.chat;

import com.garravan.irt.dao.daowrapper.AiChatSessionDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AiChatSessionCleanupService {

    private static final int INACTIVITY_RETENTION_DAYS = 7;
    /**
     * This limit applies to each organization's query, not to the whole run, so sessions beyond it
     * stay until a later call.
     */
    private static final int MAX_SESSIONS_DELETED_PER_RUN = 1000;

    private final AiChatSessionDao aiChatSessionDao;
    private final OrganizationDao organizationDao;

    public void deleteSessionsOlderThanRetentionPeriod() {
        // The cutoff is computed once, so every organization is compared against the same moment;
        // a run at noon on day 10 targets sessions last updated before noon on day 3.
        Instant thresholdInstant = Instant.now().minus(INACTIVITY_RETENTION_DAYS, ChronoUnit.DAYS);
        Date threshold = Date.from(thresholdInstant);

        log.debug("Starting cleanup of AI chat sessions inactive since {}", threshold);

        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            try {
                List<String> sessionIdsToDelete = aiChatSessionDao.selectIdsUpdatedBefore(
                        threshold,
                        organizationId,
                        MAX_SESSIONS_DELETED_PER_RUN
                );

                if (sessionIdsToDelete.isEmpty()) {
                    log.debug("No AI chat sessions to clean up for organizationId={}", organizationId);
                    continue;
                }

                log.info(
                        "Deleting {} AI chat sessions inactive since {} for organizationId={}",
                        sessionIdsToDelete.size(),
                        threshold,
                        organizationId
                );
                log.debug("AI chat session ids to delete for organizationId={}: {}", organizationId, sessionIdsToDelete);

                // The organization id is passed along with the ids, so the delete is scoped to the
                // organization whose query produced them.
                aiChatSessionDao.deleteByIds(sessionIdsToDelete, organizationId);
            } catch (Exception exception) {
                log.error(
                        "Failed to cleanup AI chat sessions for organizationId={}: {}",
                        organizationId,
                        exception.getMessage(),
                        exception
                );
            }
        }
    }
}
