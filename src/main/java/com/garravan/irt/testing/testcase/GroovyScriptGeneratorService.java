package com.garravan.irt.testing.testcase;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.springframework.stereotype.Service;

/**
 * Builds test data for unit tests of Groovy scripts from a test case: per message group the
 * inbound payloads with their headers/properties (dynamic configuration) and the expected outbound
 * payloads, as a zip archive or pushed to the Git repository of the test case's agent system.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GroovyScriptGeneratorService {

    private static final String GIT_TEST_DATA_FOLDER = "groovy-test-data";

    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentDao agentDao;
    private final LicenseService licenseService;

    /**
     * Zip layout: group_N/inbound_ORDER.EXT, group_N/inbound_ORDER_properties.txt (when the message
     * has a dynamic configuration) and group_N/outbound_ORDER.EXT.
     */
    public byte[] generateGroovyScriptsTestData(String testCaseId) throws Exception {
        log.debug("#generateGroovyScriptsTestData: {}", testCaseId);
        TestCase testCase = testCaseDao.getById(testCaseId);
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find test case with id %s", testCaseId));
        }
        Map<String, byte[]> files = buildTestDataFiles(testCase);
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(archive)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zipOutputStream.putNextEntry(new ZipEntry(file.getKey()));
                zipOutputStream.write(file.getValue());
                zipOutputStream.closeEntry();
            }
        }
        return archive.toByteArray();
    }

    /**
     * Commits the test data under groovy-test-data/TEST_CASE_ID of the Git repository configured
     * for the agent system of the test case and pushes it.
     */
    public void uploadGroovyScriptTestDataToGitRepository(String testCaseId, String organizationId) throws Exception {
        log.debug("#uploadGroovyScriptTestDataToGitRepository: {}, {}", testCaseId, organizationId);
        licenseService.validateGitIntegrationLicenseEndDate(organizationId, false);
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, false);
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find test case with id %s", testCaseId));
        }
        Agent agent = agentDao.getBySystemIdAndOrganizationId(testCase.getAgentSystemId(), organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent system %s of the test case", testCase.getAgentSystemId()));
        }
        Agent.AdditionalData agentAdditionalData = agent.getDeserializedAdditionalData();
        if (!agentAdditionalData.isGitIntegrationEnabled() || StringUtils.isBlank(agentAdditionalData.getGitRemoteUrl())) {
            throw new ApplicationException(String.format("Git integration is not configured for the agent system %s", agent.getSystemId()));
        }

        byte[] archive = generateGroovyScriptsTestData(testCaseId);
        Path workTree = Files.createTempDirectory("irt-groovy-test-data");
        try {
            CredentialsProvider credentialsProvider = credentials(agentAdditionalData);
            try (Git git = Git.cloneRepository()
                .setURI(agentAdditionalData.getGitRemoteUrl())
                .setDirectory(workTree.toFile())
                .setCredentialsProvider(credentialsProvider)
                .call()) {
                Path testDataFolder = workTree.resolve(GIT_TEST_DATA_FOLDER).resolve(testCase.getId());
                FileUtils.deleteDirectory(testDataFolder.toFile());
                unzip(archive, testDataFolder);
                git.add().addFilepattern(GIT_TEST_DATA_FOLDER).call();
                git.add().setUpdate(true).addFilepattern(GIT_TEST_DATA_FOLDER).call();
                if (git.status().call().isClean()) {
                    log.debug("Groovy test data of test case {} is unchanged in the Git repository", testCaseId);
                    return;
                }
                git.commit()
                    .setMessage(String.format("Groovy test data of test case %s", testCase.getTitle()))
                    .setAuthor("IRT testing", "irt@localhost")
                    .call();
                git.push().setCredentialsProvider(credentialsProvider).call();
            }
        } finally {
            FileUtils.deleteQuietly(workTree.toFile());
        }
    }

    private Map<String, byte[]> buildTestDataFiles(TestCase testCase) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(testCase.getOrganizationId());
        messageSearchCriteria.setTestCaseIds(List.of(testCase.getId()));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);
        messages.sort(Comparator.comparing(Message::getCreationDate, Comparator.nullsLast(Comparator.naturalOrder())));

        Map<String, Integer> groupIdToNumber = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (Message message : messages) {
            String groupKey = message.getGroupId() != null ? message.getGroupId() : message.getId();
            int groupNumber = groupIdToNumber.computeIfAbsent(groupKey, key -> groupIdToNumber.size() + 1);
            String direction = Direction.INBOUND.equals(message.getDirection()) ? "inbound" : "outbound";
            String baseName = String.format("group_%d/%s_%s", groupNumber, direction, StringUtils.defaultIfBlank(message.getOrderNumber(), "1"));
            String fileName = uniqueName(files, baseName, extension(message.getMessageType()));
            files.put(fileName, readPayload(message));
            String dynamicConfiguration = message.getDeserializedAdditionalData().getSerializedDynamicConfiguration();
            if (Direction.INBOUND.equals(message.getDirection()) && StringUtils.isNotBlank(dynamicConfiguration)) {
                files.put(uniqueName(files, baseName + "_properties", "txt"), dynamicConfiguration.getBytes(StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    private byte[] readPayload(Message message) {
        if (message.getPayloadId() == null) {
            return new byte[0];
        }
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getDecompressedEntry(message.getPayloadId(), message.getOrganizationId());
        return payloadEntry != null && payloadEntry.getPayload() != null ? payloadEntry.getPayload() : new byte[0];
    }

    private static String uniqueName(Map<String, byte[]> files, String baseName, String extension) {
        String name = baseName + "." + extension;
        for (int i = 2; files.containsKey(name); i++) {
            name = baseName + "_" + i + "." + extension;
        }
        return name;
    }

    private static String extension(FileType fileType) {
        if (fileType == null) {
            return "dat";
        }
        return switch (fileType) {
            case XML -> "xml";
            case JSON -> "json";
            case TEXT -> "txt";
            default -> fileType.name().toLowerCase();
        };
    }

    private static void unzip(byte[] archive, Path targetFolder) throws IOException {
        Files.createDirectories(targetFolder);
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                Path file = targetFolder.resolve(entry.getName()).normalize();
                if (!file.startsWith(targetFolder)) {
                    throw new IOException("Invalid entry in the test data archive: " + entry.getName());
                }
                Files.createDirectories(file.getParent());
                Files.write(file, zipInputStream.readAllBytes());
            }
        }
    }

    private static CredentialsProvider credentials(Agent.AdditionalData agentAdditionalData) {
        String password = StringUtils.isNotBlank(agentAdditionalData.getGitPassword())
            ? GarravanCipher.create().decrypt(agentAdditionalData.getGitPassword())
            : "";
        return new UsernamePasswordCredentialsProvider(StringUtils.defaultString(agentAdditionalData.getGitUsername()), password);
    }
}
