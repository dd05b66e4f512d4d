/*
 * Records a test suite run and then runs its test cases, all in a new transaction. It checks the
 * license, chooses the report type from an organization property, counts runnable test cases and
 * takes the largest notification delay. It can store the suite's mapping configuration as an
 * external configuration store entry, then inserts the run and audits it. The run is placed on the
 * context before TestCaseRunner receives it, and the returned pair holds the run ID and the test
 * run IDs.
 */
package com.garravan.irt.testing.testsuite.run;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.testcase.run.TestCaseRunner;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class TestingTemplateRunner {

    /**
     * Mappers injected under batch-qualified bean names.
     */
    private final TestingTemplateRunMapper batchTestingTemplateRunMapper;
    private final ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper;
    private final PropertyMapper batchPropertyMapper;
    private final TestCaseRunner testCaseRunner;
    private final LicenseService licenseService;
    private final AuditService auditService;

    public TestingTemplateRunner(@Qualifier("batchTestingTemplateRunMapper") TestingTemplateRunMapper batchTestingTemplateRunMapper,
                                 @Qualifier("batchExternalConfigurationStoreEntryMapper") ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper,
                                 @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
                                 TestCaseRunner testCaseRunner,
                                 LicenseService licenseService,
                                 AuditService auditService) {
        this.batchTestingTemplateRunMapper = batchTestingTemplateRunMapper;
        this.batchExternalConfigurationStoreEntryMapper = batchExternalConfigurationStoreEntryMapper;
        this.batchPropertyMapper = batchPropertyMapper;
        this.testCaseRunner = testCaseRunner;
        this.licenseService = licenseService;
        this.auditService = auditService;
    }

    /**
     * REQUIRES_NEW suspends any caller transaction, so the inserts below and the audit entry
     * belong to this method's own transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Pair<String, List<String>> runTestingTemplate(
            TestCaseRunningContext testCaseRunningContext,
            String userName,
            ScenarioMapping scenarioMapping,
            String organizationId
    ) {
        log.debug("#runTestingTemplate(TestCaseRunningPreparationResult testCaseRunningPreparationResult, String userName, " +
                "ScenarioMapping scenarioMapping, String organizationId: ..., {}, ..., {}: ", userName, organizationId);
        // Runs before anything is read or written, so a failed license check leaves no run record.
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, true);

        Property useBundledCsvReportGenerationStrategy = batchPropertyMapper.getByOrganizationIdAndName(
                organizationId, "useBundledCsvReportGenerationStrategy"
        );

        TestingTemplateRun testingTemplateRun = new TestingTemplateRun();
        testingTemplateRun.setOrganizationId(organizationId);
        testingTemplateRun.setTestingTemplateId(testCaseRunningContext.getLinkedTestingTemplate().getId());
        testingTemplateRun.setResultStatus(TestRunStatus.UNFINISHED);
        testingTemplateRun.setRunBy(userName);
        testingTemplateRun.setRunDate(new Date());
        // Counts only IDs whose map entry is a non-empty list. For example, three IDs where one
        // maps to an empty list and one is absent from the map give 1.
        int runnableTestCaseCount = (int) testCaseRunningContext
                .getTestCaseIdsWhichShouldBeRun()
                .stream()
                .filter(testCaseId -> CollectionUtils.isNotEmpty(testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap().get(testCaseId)))
                .count();
        testingTemplateRun.setTestCaseCount(runnableTestCaseCount);
        testingTemplateRun.setResultNotificationDelay(defineResultNotificationDelay(testCaseRunningContext));
        testingTemplateRun.setTestingTemplate(testCaseRunningContext.getLinkedTestingTemplate());
        // Save the report type configured for the organization.
        if (useBundledCsvReportGenerationStrategy != null && useBundledCsvReportGenerationStrategy.getValue().equals("true")) {
            testingTemplateRun.setReportType(TestingReportType.BUNDLED_CSV_REPORT);
        } else {
            testingTemplateRun.setReportType(TestingReportType.EXCEL_REPORT);
        }

        try {
            MappingConfiguration testingTemplateMappingConfiguration = testCaseRunningContext.getLinkedTestingTemplate().getTestingTemplateMappingConfiguration();
            if (testingTemplateMappingConfiguration != null) {
                ExternalConfigurationStoreEntry mappingExternalConfigurationStoreEntry = new ExternalConfigurationStoreEntry();
                mappingExternalConfigurationStoreEntry.setOrganizationId(organizationId);
                mappingExternalConfigurationStoreEntry.setEntryType(ExternalConfigurationStoreEntryType.TESTING_TEMPLATE_RUN_MAPPING_CONFIG);
                // The size is the UTF-8 byte length, not the character count. If the encoding
                // exception occurs, it is only logged and the run is still inserted.
                mappingExternalConfigurationStoreEntry.setPayload(MappingConfiguration.serializeMappingConfiguration(testingTemplateMappingConfiguration).getBytes("UTF-8"));
                mappingExternalConfigurationStoreEntry.setPayloadSize(mappingExternalConfigurationStoreEntry.getPayload().length);
                testingTemplateRun.setMappingConfigurationId(mappingExternalConfigurationStoreEntry.getId());
                batchExternalConfigurationStoreEntryMapper.insert(mappingExternalConfigurationStoreEntry);
            }
        } catch (UnsupportedEncodingException ex) {
            log.warn("Cannot create mappingExternalConfigurationStoreEntry: ", ex);
        }
        // The run is inserted before it is attached to the context and linked in the audit entry,
        // and before test cases run against it.
        batchTestingTemplateRunMapper.insert(testingTemplateRun);
        testCaseRunningContext.setLinkedTestingTemplateRun(testingTemplateRun);

        AuditEntry testingTemplateRunAuditEntry = AuditService.objectLifecycleAuditEntry(userName, EventName.CREATED, "Test Suite Run was created", organizationId);
        AuditService.addTestingTemplateRunLinkToAuditEntry(testingTemplateRunAuditEntry, testingTemplateRun);
        AuditService.addTestingTemplateLinkToAuditEntry(testingTemplateRunAuditEntry, testCaseRunningContext.getLinkedTestingTemplate());
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testingTemplateRunAuditEntry));

        // Receives the context that now carries the inserted run.
        List<String> testRunIds = testCaseRunner.runTestCases(testCaseRunningContext, userName, scenarioMapping);
        log.debug(
            "Test cases from test suite {} were run. Test run ids: {}.",
            testCaseRunningContext.getLinkedTestingTemplate().getTitle(),
            StringUtils.join(testRunIds, ", ")
        );
        return new ImmutablePair<>(testingTemplateRun.getId(), testRunIds);
    }

    /**
     * Returns the largest result notification delay among the test configurations of integration
     * objects linked to runnable test cases. Missing objects and configurations are skipped. It
     * starts at 0, so with none found, or only negative delays, the result is 0; delays 5 and 30
     * give 30.
     */
    private int defineResultNotificationDelay(TestCaseRunningContext testCaseRunningContext) {
        int resultNotificationDelay = 0;
        for (String testCaseIdWhichShouldBeRun : testCaseRunningContext.getTestCaseIdsWhichShouldBeRun()) {
            List<String> integrationObjectIds = testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap().get(testCaseIdWhichShouldBeRun);
            if (CollectionUtils.isEmpty(integrationObjectIds)) {
                continue;
            }
            for (String integrationObjectId : integrationObjectIds) {
                IntegrationObject integrationObject = testCaseRunningContext.getIntegrationObjectMap().get(integrationObjectId);
                if (integrationObject == null) {
                    continue;
                }
                IntegrationObject.TestConfiguration testConfiguration = integrationObject.getTestConfiguration();
                if (testConfiguration == null) {
                    continue;
                }
                if (testConfiguration.getResultNotificationDelay() > resultNotificationDelay) {
                    resultNotificationDelay = testConfiguration.getResultNotificationDelay();
                }
            }
        }
        return resultNotificationDelay;
    }

}
