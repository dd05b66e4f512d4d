package com.garravan.irt.testing.testsuite.run;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.pro.integration.pit.PitClient;
import com.garravan.irt.service.LicenseService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Test suite runs after they were started: finishing them with their report once their test runs
 * ended, deleting them with their test runs and results, the
 * consolidated CSV reports over several runs (differences, processed messages), and exporting a
 * run on a PI/PO system as a test case of the PI Integration Test tool (PIT).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestingTemplateRunService {

    private static final String CSV_SEPARATOR = ";";
    private static final FastDateFormat CSV_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    private static final int MAX_PIT_TEST_CASE_NAME_LENGTH = 60;

    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageRunDao messageRunDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final LicenseService licenseService;
    private final PitClient pitClient;

    /**
     * Finishes the suite run once none of its test runs is unfinished: FAILED when a test run
     * failed or has failed messages, else FINISHED, with its report of the processed messages
     * (Excel, or CSV for the bundled CSV report type). A finished suite run or unknown id is left.
     */
    @Transactional
    public void finishTestingTemplateRunIfTestRunsEnded(String testingTemplateRunId, String organizationId) {
        log.debug("#finishTestingTemplateRunIfTestRunsEnded(String testingTemplateRunId, String organizationId): {}, {}", testingTemplateRunId, organizationId);
        TestingTemplateRun testingTemplateRun = testingTemplateRunDao.getByIdAndOrganizationId(testingTemplateRunId, organizationId, false);
        List<TestRun> testRuns = searchTestRuns(List.of(testingTemplateRunId), organizationId, false);
        if (testingTemplateRun == null || testingTemplateRun.getResultStatus() != TestRunStatus.UNFINISHED
            || testRuns.stream().anyMatch(testRun -> testRun.getStatus() == TestRunStatus.UNFINISHED)) {
            return;
        }
        testingTemplateRun.setResultStatus(testRuns.stream().anyMatch(testRun -> testRun.getStatus() == TestRunStatus.FAILED || testRun.getFailedMessagesCount() > 0)
            ? TestRunStatus.FAILED : TestRunStatus.FINISHED);
        List<List<String>> lines = buildReportLines(List.of(testingTemplateRunId), organizationId, testRunResult -> true);
        boolean excel = testingTemplateRun.getReportType() != TestingReportType.BUNDLED_CSV_REPORT;
        BlobStoreEntry report = new BlobStoreEntry();
        report.setEntryType(BlobStoreEntryType.TESTING_TEMPLATE_RUN_REPORT);
        report.setOrganizationId(organizationId);
        report.setCreationDate(new Date());
        report.setPayload(excel ? buildWorkbook(lines) : toCsv(lines));
        report.setPayloadSize(report.getPayload().length);
        report.getDeserializedAdditionalData().setExtension(excel ? "xlsx" : "csv");
        report.serializeAdditionalData();
        blobStoreEntryDao.insert(report, false);
        testingTemplateRun.setExcelReportId(report.getId());
        testingTemplateRunDao.update(testingTemplateRun, false);
        log.debug("Test suite run {} ended {} with report {}", testingTemplateRunId, testingTemplateRun.getResultStatus(), report.getId());
    }

    /**
     * Deletes the suite runs of the organization with their test runs, the test run results and
     * message runs of those, and the stored payloads and reports. Unknown ids are ignored.
     */
    @Transactional
    public void delete(List<String> testingTemplateRunIds, String organizationId, boolean batchMode) {
        log.debug("#delete(List<String> testingTemplateRunIds, String organizationId, boolean batchMode): {}, {}, {}",
            testingTemplateRunIds, organizationId, batchMode);
        if (CollectionUtils.isEmpty(testingTemplateRunIds)) {
            return;
        }
        List<TestingTemplateRun> testingTemplateRuns = testingTemplateRunDao.searchByCriteria(
            TestingTemplateRunSearchCriteria.builder(organizationId).testingTemplateRunIds(testingTemplateRunIds).build(),
            batchMode
        );
        if (testingTemplateRuns.isEmpty()) {
            return;
        }
        List<String> foundTestingTemplateRunIds = Utils.getValuesList(testingTemplateRuns, AbstractEntity::getId);
        List<TestRun> testRuns = searchTestRuns(foundTestingTemplateRunIds, organizationId, batchMode);
        List<String> testRunIds = Utils.getValuesList(testRuns, AbstractEntity::getId);
        List<String> blobStoreEntryIds = new ArrayList<>(Utils.getValuesList(testingTemplateRuns, TestingTemplateRun::getExcelReportId));

        if (!testRunIds.isEmpty()) {
            List<TestRunResult> testRunResults = searchTestRunResults(testRunIds, organizationId, batchMode);
            List<String> testRunResultIds = Utils.getValuesList(testRunResults, AbstractEntity::getId);

            MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
            messageRunSearchCriteria.setTestRunIds(testRunIds);
            List<String> messageRunIds = Utils.getValuesList(messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode), AbstractEntity::getId);

            if (!messageRunIds.isEmpty()) {
                messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(messageRunIds, batchMode);
            }
            if (!testRunResultIds.isEmpty()) {
                messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(testRunResultIds, batchMode);
                testRunResultDao.deleteByIds(testRunResultIds, batchMode);
            }
            if (!messageRunIds.isEmpty()) {
                messageRunDao.deleteByIds(messageRunIds, batchMode);
            }
            // Payloads of the received messages and the reports of the test runs.
            blobStoreEntryIds.addAll(Utils.getValuesList(testRunResults, Message::getPayloadId));
            blobStoreEntryIds.addAll(Utils.getValuesList(testRuns, TestRun::getExcelReportId));
            testRunDao.deleteByIds(testRunIds, batchMode);
        }
        blobStoreEntryIds.removeIf(Objects::isNull);
        if (!blobStoreEntryIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(blobStoreEntryIds, batchMode);
        }
        testingTemplateRunDao.deleteByIds(foundTestingTemplateRunIds, batchMode);
        log.debug("{} test suite runs with {} test runs were deleted", foundTestingTemplateRunIds.size(), testRunIds.size());
    }

    /**
     * CSV (semicolon separated, UTF-8) of the results of the given suite runs that differ from the
     * recorded output: failed comparisons and unexpected messages, one line each.
     */
    public byte[] buildDiffReport(List<String> testingTemplateRunIds, String organizationId) {
        log.debug("#buildDiffReport(List<String> testingTemplateRunIds, String organizationId): {}, {}", testingTemplateRunIds, organizationId);
        return buildReport(testingTemplateRunIds, organizationId,
            testRunResult -> testRunResult.getResultStatus() == TestRunResultStatus.ERROR
                || testRunResult.getResultStatus() == TestRunResultStatus.UNEXPECTED);
    }

    /**
     * CSV (semicolon separated, UTF-8) of every message processed by the test runs of the given
     * suite runs, one line each with its result.
     */
    public byte[] buildProcessedMessagesReport(List<String> testingTemplateRunIds, String organizationId) {
        log.debug("#buildProcessedMessagesReport(List<String> testingTemplateRunIds, String organizationId): {}, {}", testingTemplateRunIds, organizationId);
        return buildReport(testingTemplateRunIds, organizationId, testRunResult -> true);
    }

    /**
     * What would keep a consolidated report from being complete: ids that name no suite run of the
     * organization, and suite runs whose test runs are not finished yet. Empty when all is well.
     */
    public List<String> checkBeforeBuildingReport(List<String> testingTemplateRunIds, String organizationId) {
        log.debug("#checkBeforeBuildingReport(List<String> testingTemplateRunIds, String organizationId): {}, {}", testingTemplateRunIds, organizationId);
        List<String> warnings = new ArrayList<>();
        if (CollectionUtils.isEmpty(testingTemplateRunIds)) {
            warnings.add("No test suite runs were selected");
            return warnings;
        }
        List<TestingTemplateRun> testingTemplateRuns = testingTemplateRunDao.searchByCriteria(
            TestingTemplateRunSearchCriteria.builder(organizationId).testingTemplateRunIds(testingTemplateRunIds).build(),
            false
        );
        Set<String> foundIds = new HashSet<>(Utils.getValuesList(testingTemplateRuns, AbstractEntity::getId));
        List<String> notFoundIds = testingTemplateRunIds.stream().filter(id -> !foundIds.contains(id)).toList();
        if (!notFoundIds.isEmpty()) {
            warnings.add(String.format("Test suite runs with ids %s were not found", StringUtils.join(notFoundIds, ", ")));
        }
        if (foundIds.isEmpty()) {
            return warnings;
        }
        Map<String, TestingTemplateRun> idToTestingTemplateRun = Utils.buildIdToObjectMap(testingTemplateRuns, AbstractEntity::getId);
        Set<String> unfinishedTestingTemplateRunIds = new HashSet<>();
        for (TestRun testRun : searchTestRuns(new ArrayList<>(foundIds), organizationId, false)) {
            if (testRun.getStatus() == TestRunStatus.UNFINISHED) {
                unfinishedTestingTemplateRunIds.add(testRun.getTestingTemplateRunId());
            }
        }
        for (String unfinishedTestingTemplateRunId : unfinishedTestingTemplateRunIds) {
            warnings.add(String.format("Test suite run %s is not finished yet, its report may be incomplete",
                idToTestingTemplateRun.get(unfinishedTestingTemplateRunId).getEntityTitle()));
        }
        return warnings;
    }

    /**
     * Creates a PIT test case on the PI/PO test system of the suite run: a comparator, the test
     * case, and per tested scenario a data set of the messages sent in the run, with an extractor
     * job. Returns the name of the created test case.
     */
    public String createTestCaseInPit(String testingTemplateRunId, String organizationId) {
        log.debug("#createTestCaseInPit(String testingTemplateRunId, String organizationId): {}, {}", testingTemplateRunId, organizationId);
        licenseService.validateTestingLicenseEndDate(organizationId, false);

        TestingTemplateRun testingTemplateRun = testingTemplateRunDao.getByIdAndOrganizationId(testingTemplateRunId, organizationId, false);
        if (testingTemplateRun == null) {
            throw new ApplicationException(String.format("Test suite run with id %s not found", testingTemplateRunId));
        }
        List<TestRun> proTestRuns = searchTestRuns(List.of(testingTemplateRunId), organizationId, false).stream()
            .filter(testRun -> testRun.getDeserializedAdditionalData().getTestSystemPlatform() == Platform.PRO)
            .filter(testRun -> testRun.getDeserializedAdditionalData().getTestSystemAgentId() != null)
            .toList();
        if (proTestRuns.isEmpty()) {
            throw new ApplicationException(String.format("Test suite run %s has no test runs on a PI/PO system", testingTemplateRun.getEntityTitle()));
        }
        String testSystemAgentId = proTestRuns.get(0).getDeserializedAdditionalData().getTestSystemAgentId();
        Agent testSystem = agentDao.getByIdAndOrganizationId(testSystemAgentId, organizationId, false);
        if (testSystem == null) {
            throw new ApplicationException(String.format("Test system with id %s not found", testSystemAgentId));
        }
        List<TestRun> testRunsOfTestSystem = proTestRuns.stream()
            .filter(testRun -> testSystemAgentId.equals(testRun.getDeserializedAdditionalData().getTestSystemAgentId()))
            .toList();

        // The messages sent to each tested scenario, by their PI message keys.
        Map<String, List<String>> testObjectIdToMessageKeys = new LinkedHashMap<>();
        Date dateFrom = null;
        for (TestRun testRun : testRunsOfTestSystem) {
            if (testRun.getRunDate() != null && (dateFrom == null || testRun.getRunDate().before(dateFrom))) {
                dateFrom = testRun.getRunDate();
            }
            List<String> messageKeys = testObjectIdToMessageKeys.computeIfAbsent(testRun.getTestObjectId(), k -> new ArrayList<>());
            for (TestRunResult testRunResult : searchTestRunResults(List.of(testRun.getId()), organizationId, false)) {
                String messageKey = StringUtils.defaultIfBlank(testRunResult.getDeserializedAdditionalData().getMessageKey(),
                    testRunResult.getExternalMessageId());
                if (messageKey != null) {
                    messageKeys.add(messageKey);
                }
            }
        }
        List<IntegrationObject> testIntegrationObjects = integrationObjectSearchService.searchByCriteria(
            IntegrationObjectSearchCriteria.builder(organizationId)
                .integrationObjectIds(new ArrayList<>(testObjectIdToMessageKeys.keySet()))
                .initObjectData(true)
                .build(),
            false
        );
        if (testIntegrationObjects.isEmpty()) {
            throw new ApplicationException(String.format("The test objects of test suite run %s were not found", testingTemplateRun.getEntityTitle()));
        }

        String testCaseName = buildPitTestCaseName(testingTemplateRun);
        String systemId = testSystem.getSystemId();
        String dateFromValue = DateTimeFormatter.ISO_INSTANT.format((dateFrom != null ? dateFrom : new Date()).toInstant());
        String dateToValue = DateTimeFormatter.ISO_INSTANT.format(Instant.now());

        pitClient.createComparators(testSystem, testCaseName);
        pitClient.createTestCase(testSystem, testCaseName, systemId);
        List<String> datasetIds = new ArrayList<>();
        for (IntegrationObject testIntegrationObject : testIntegrationObjects) {
            String datasetId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            pitClient.createDataset(testSystem, testIntegrationObject, testObjectIdToMessageKeys.get(testIntegrationObject.getId()),
                dateFromValue, dateToValue, datasetId, systemId);
            datasetIds.add(datasetId);
        }
        pitClient.updateTestCase(testSystem, testCaseName, new HashSet<>(testIntegrationObjects), datasetIds, systemId);
        for (String datasetId : datasetIds) {
            pitClient.createExtractorJob(testSystem, datasetId);
        }
        log.debug("PIT test case {} with {} data sets was created on {}", testCaseName, datasetIds.size(), systemId);
        return testCaseName;
    }

    private byte[] buildReport(List<String> testingTemplateRunIds, String organizationId, Predicate<TestRunResult> testRunResultFilter) {
        return toCsv(buildReportLines(testingTemplateRunIds, organizationId, testRunResultFilter));
    }

    /**
     * The heading line and one line per result of the suite runs' test runs that passes the filter.
     */
    private List<List<String>> buildReportLines(List<String> testingTemplateRunIds, String organizationId, Predicate<TestRunResult> testRunResultFilter) {
        List<List<String>> lines = new ArrayList<>();
        lines.add(List.of("Test suite", "Test suite run date", "Test case", "Test object", "Test system", "Message",
            "Order number", "External message id", "Receiving date", "Result status", "Comparison error"));
        if (CollectionUtils.isEmpty(testingTemplateRunIds)) {
            return lines;
        }
        List<TestingTemplateRun> testingTemplateRuns = testingTemplateRunDao.searchByCriteria(
            TestingTemplateRunSearchCriteria.builder(organizationId).testingTemplateRunIds(testingTemplateRunIds).build(),
            false
        );
        Map<String, TestingTemplateRun> idToTestingTemplateRun = Utils.buildIdToObjectMap(testingTemplateRuns, AbstractEntity::getId);
        if (idToTestingTemplateRun.isEmpty()) {
            return lines;
        }
        List<TestRun> testRuns = searchTestRuns(new ArrayList<>(idToTestingTemplateRun.keySet()), organizationId, false);
        Map<String, TestRun> idToTestRun = Utils.buildIdToObjectMap(testRuns, AbstractEntity::getId);
        if (idToTestRun.isEmpty()) {
            return lines;
        }
        for (TestRunResult testRunResult : searchTestRunResults(new ArrayList<>(idToTestRun.keySet()), organizationId, false)) {
            if (!testRunResultFilter.test(testRunResult)) {
                continue;
            }
            TestRun testRun = idToTestRun.get(testRunResult.getTestRunId());
            TestingTemplateRun testingTemplateRun = testRun != null ? idToTestingTemplateRun.get(testRun.getTestingTemplateRunId()) : null;
            List<String> values = new ArrayList<>();
            values.add(testRun != null ? testRun.getTestingTemplateTitle() : null);
            values.add(testingTemplateRun != null && testingTemplateRun.getRunDate() != null ? CSV_DATE_FORMAT.format(testingTemplateRun.getRunDate()) : null);
            values.add(testRun != null ? testRun.getTestCaseTitle() : null);
            values.add(testRun != null ? testRun.getTestObjectTitle() : null);
            values.add(testRun != null ? testRun.getTestSystemId() : null);
            values.add(testRunResult.getTitle());
            values.add(testRunResult.getOrderNumber());
            values.add(testRunResult.getExternalMessageId());
            values.add(testRunResult.getReceivingDate() != null ? CSV_DATE_FORMAT.format(testRunResult.getReceivingDate()) : null);
            values.add(testRunResult.getResultStatus() != null ? testRunResult.getResultStatus().name() : null);
            values.add(testRunResult.getDeserializedAdditionalData().getComparisonError());
            lines.add(values);
        }
        return lines;
    }

    private static byte[] toCsv(List<List<String>> lines) {
        StringBuilder csv = new StringBuilder();
        lines.forEach(values -> appendCsvLine(csv, values));
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] buildWorkbook(List<List<String>> lines) {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("Results");
            for (int rowIndex = 0; rowIndex < lines.size(); rowIndex++) {
                Row row = sheet.createRow(rowIndex);
                for (int cellIndex = 0; cellIndex < lines.get(rowIndex).size(); cellIndex++) {
                    row.createCell(cellIndex).setCellValue(StringUtils.defaultString(lines.get(rowIndex).get(cellIndex)));
                }
            }
            workbook.write(outputStream);
            return outputStream.toByteArray();
        } catch (IOException ex) {
            throw new ApplicationException("Couldn't build the test suite run report", ex);
        }
    }

    private static void appendCsvLine(StringBuilder csv, List<String> values) {
        List<String> escapedValues = new ArrayList<>(values.size());
        for (String value : values) {
            String text = value != null ? value : "";
            if (StringUtils.containsAny(text, CSV_SEPARATOR, "\"", "\n", "\r")) {
                text = "\"" + text.replace("\"", "\"\"") + "\"";
            }
            escapedValues.add(text);
        }
        csv.append(String.join(CSV_SEPARATOR, escapedValues)).append("\r\n");
    }

    private List<TestRun> searchTestRuns(List<String> testingTemplateRunIds, String organizationId, boolean batchMode) {
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(testingTemplateRunIds);
        return testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);
    }

    private List<TestRunResult> searchTestRunResults(List<String> testRunIds, String organizationId, boolean batchMode) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(testRunIds);
        return testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);
    }

    /**
     * PIT names allow letters, digits and underscores: the suite title with other characters
     * replaced, cut, and the run date appended.
     */
    private static String buildPitTestCaseName(TestingTemplateRun testingTemplateRun) {
        String title = testingTemplateRun.getTestingTemplate() != null ? testingTemplateRun.getTestingTemplate().getTitle() : testingTemplateRun.getEntityTitle();
        String baseName = StringUtils.defaultIfBlank(title, "IRT").replaceAll("[^A-Za-z0-9_]", "_");
        String suffix = "_" + FastDateFormat.getInstance("yyyyMMddHHmmss").format(
            testingTemplateRun.getRunDate() != null ? testingTemplateRun.getRunDate() : new Date());
        return StringUtils.left(baseName, MAX_PIT_TEST_CASE_NAME_LENGTH - suffix.length()) + suffix;
    }
}
