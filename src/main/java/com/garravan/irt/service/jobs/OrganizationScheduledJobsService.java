package com.garravan.irt.service.jobs;

import com.garravan.irt.common.model.AlertsRetentionConfig;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.monitoring.jobs.AlertsCleanerJob;
import com.garravan.irt.testing.api.testsuite.TestSuiteServiceApi;
import com.garravan.irt.testing.testcase.TestCaseManagementService;
import com.garravan.irt.testing.testcase.result.cleaner.TestingResultsCleanerJob;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Service;

/**
 * Runs the jobs the organization properties schedule, each when its organization's cron fired
 * since the last check (OrganizationScheduledJobsRoute checks every minute): the template runner
 * (scheduled test suites), the testing results cleaner and the alerts cleaner.
 */
@Slf4j
@Service("organizationScheduledJobsService")
@RequiredArgsConstructor
public class OrganizationScheduledJobsService {

    private final OrganizationDao organizationDao;
    private final PropertyDao propertyDao;
    private final TestSuiteServiceApi testSuiteService;
    private final TestCaseManagementService testCaseManagementService;
    private final AlertDao alertDao;
    private LocalDateTime lastCheck = LocalDateTime.now();

    /**
     * Runs every enabled job of every active organization whose cron fired since the last check.
     */
    public synchronized void runDueJobs() {
        LocalDateTime now = LocalDateTime.now();
        for (String organizationId : organizationDao.getActiveOrganizationIds()) {
            runIfDue(organizationId, "enableTemplateRunnerJob", "schedulerCron", now,
                () -> testSuiteService.runTestingTemplatesBySystemUser(organizationId));
            runIfDue(organizationId, TestingResultsCleanerJob.ENABLE_TASK_PROPERTY, TestingResultsCleanerJob.CRON_EXPRESSION_PROPERTY, now,
                () -> testCaseManagementService.deleteTestRunsOlderThan(Integer.parseInt(value(organizationId, TestingResultsCleanerJob.LIFETIME_PERIOD_PROPERTY)), organizationId));
            runIfDue(organizationId, AlertsCleanerJob.ENABLE_ALERTS_CLEANER_TASK_PROPERTY, AlertsCleanerJob.CRON_EXPRESSION_PROPERTY, now,
                () -> alertDao.deleteCreatedBefore(organizationId, new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Integer.parseInt(
                    AlertsRetentionConfig.createAlertsRetentionConfigFromValue(value(organizationId, AlertsRetentionConfig.ALERTS_RETENTION_CONFIG)).getAlertsLifeTimePeriod())))));
        }
        lastCheck = now;
    }

    private void runIfDue(String organizationId, String enabledProperty, String cronProperty, LocalDateTime now, Runnable job) {
        String cronExpression = IrtUtils.normalizeCronExpression(value(organizationId, cronProperty));
        if (!Boolean.parseBoolean(value(organizationId, enabledProperty)) || cronExpression == null) {
            return;
        }
        try {
            LocalDateTime nextRun = CronExpression.parse(cronExpression).next(lastCheck);
            if (nextRun != null && !nextRun.isAfter(now)) {
                log.info("Running the job of {} for organization {}", cronProperty, organizationId);
                job.run();
            }
        } catch (Exception ex) {
            log.error("The job of {} failed for organization {}: {}", cronProperty, organizationId, ex.getMessage(), ex);
        }
    }

    private String value(String organizationId, String name) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, name);
        return property != null ? property.getValue() : null;
    }
}
