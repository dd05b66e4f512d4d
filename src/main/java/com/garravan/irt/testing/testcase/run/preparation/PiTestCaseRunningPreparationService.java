package com.garravan.irt.testing.testcase.run.preparation;

import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The PI/PO part of preparing test cases for running: drops scenarios whose processing type is
 * unknown, loads the sender module process of the scenarios, and checks that the scenarios read
 * through the recording module have it in their channels.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PiTestCaseRunningPreparationService {

    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Drops the PI/PO test objects whose processing type is missing or undefined, with a warning.
     * Throws when nothing is left and exceptions are wanted.
     */
    public List<IntegrationObject> skipPiTestIntegrationObjectsWithUndefinedProcessingTypeIfNeeds(TestCaseRunningContext testCaseRunningContext,
                                                                                                List<IntegrationObject> testIntegrationObjects,
                                                                                                Map<String, Agent> testSystemAgentsMap,
                                                                                                boolean doNotThrowExceptionsWhenPossible) {
        List<IntegrationObject> filteredTestIntegrationObjects = new ArrayList<>();
        List<String> skippedObjectTitles = new ArrayList<>();
        for (IntegrationObject testIntegrationObject : testIntegrationObjects) {
            if (testIntegrationObject.getPlatform() == Platform.PRO && testIntegrationObject.getObjectData() instanceof ProIntegrationObjectData objectData) {
                ProcessingType processingType = objectData.getDeserializedAdditionalData().getScenarioProcessingType();
                if (processingType == null || processingType == ProcessingType.UNDEFINED) {
                    Agent testSystem = testSystemAgentsMap.get(testIntegrationObject.getAgentId());
                    skippedObjectTitles.add(String.format("%s (%s)", testIntegrationObject.getTitle(),
                        testSystem != null ? testSystem.getSystemId() : testIntegrationObject.getAgentSystemId()));
                    continue;
                }
            }
            filteredTestIntegrationObjects.add(testIntegrationObject);
        }
        if (skippedObjectTitles.isEmpty()) {
            return testIntegrationObjects;
        }
        String warningMsg = String.format(
            "Test cases will not be run on the following test objects because their processing type is undefined: %s",
            StringUtils.join(skippedObjectTitles, ", ")
        );
        log.warn(warningMsg);
        testCaseRunningContext.getWarningMessages().add(warningMsg);
        if (filteredTestIntegrationObjects.isEmpty() && !doNotThrowExceptionsWhenPossible) {
            throw new ApplicationException(warningMsg);
        }
        return filteredTestIntegrationObjects;
    }

    /**
     * Gives every PI/PO object of the context its sender module process: from the stored bytes,
     * or else from the blob store entry the object points to.
     */
    public void enrichPiIntegrationObjectsWithSenderModuleProcess(TestCaseRunningContext testCaseRunningContext, String organizationId) {
        for (IntegrationObject integrationObject : testCaseRunningContext.getIntegrationObjectMap().values()) {
            if (integrationObject.getPlatform() != Platform.PRO || !(integrationObject.getObjectData() instanceof ProIntegrationObjectData objectData)) {
                continue;
            }
            if (objectData.getDeserializedSenderModuleProcess() != null) {
                continue;
            }
            objectData.deserializeSenderModuleProcess();
            if (objectData.getDeserializedSenderModuleProcess() != null || objectData.getSerializedSenderModuleProcessId() == null) {
                continue;
            }
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getDecompressedEntry(objectData.getSerializedSenderModuleProcessId(), organizationId);
            if (blobStoreEntry == null || blobStoreEntry.getPayload() == null) {
                log.warn("Sender module process {} of integration object {} was not found",
                    objectData.getSerializedSenderModuleProcessId(), integrationObject.getId());
                continue;
            }
            ModuleProcess moduleProcess = SerializationUtils.deserialize(blobStoreEntry.getPayload());
            objectData.serializeAndSetSenderModuleProcess(moduleProcess);
        }
    }

    /**
     * A PI/PO test object run on a sender (splitter) scenario needs that scenario loaded in the
     * context. Returns whether a scenario on the system was changed; this build changes none.
     */
    public boolean prepareSpecialTestingScenario(TestCaseRunningContext testCaseRunningContext,
                                                 IntegrationObject testIntegrationObject,
                                                 Agent testSystem,
                                                 String senderScenarioId,
                                                 List<String> testCaseIds) {
        log.debug("#prepareSpecialTestingScenario: testObject={}, testSystem={}, senderScenarioId={}, testCaseIds={}",
            testIntegrationObject.getId(), testSystem.getSystemId(), senderScenarioId, testCaseIds);
        if (senderScenarioId != null && !testCaseRunningContext.getIntegrationObjectMap().containsKey(senderScenarioId)) {
            throw new ApplicationException(String.format("Sender scenario %s of test object %s was not found on test system %s",
                senderScenarioId, testIntegrationObject.getTitle(), testSystem.getSystemId()));
        }
        return false;
    }

    /**
     * Scenarios whose messages are read through the recording module (agent component) must have
     * the module in their channels. Those that don't are added to the failed set with an error,
     * so their test cases don't run; with exceptions wanted the first such scenario throws.
     */
    public void prepareCommonPiTestingInfrastructure(TestCaseRunningContext testCaseRunningContext,
                                                     Set<String> intObjectIdsWhichFailedDuringScenariosUpdate,
                                                     List<IntegrationObject> testIntegrationObjects,
                                                     Map<String, List<String>> testObjectIdToTestCaseIdsMap,
                                                     Agent testSystemAgent,
                                                     boolean doNotThrowExceptionsWhenPossible,
                                                     boolean batchMode) {
        log.debug("#prepareCommonPiTestingInfrastructure: agent={}, batchMode={}", testSystemAgent.getSystemId(), batchMode);
        if (CollectionUtils.isEmpty(testIntegrationObjects)) {
            return;
        }
        for (IntegrationObject testIntegrationObject : testIntegrationObjects) {
            if (!(testIntegrationObject.getObjectData() instanceof ProIntegrationObjectData objectData)) {
                continue;
            }
            ProMessagesRetrievingWay messagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(testSystemAgent, testIntegrationObject);
            if (messagesRetrievingWay != ProMessagesRetrievingWay.AGENT_COMPONENT || objectData.isHasIrtModules()) {
                continue;
            }
            String errorMsg = String.format(
                "Test cases %s will not be run on scenario %s of test system %s because the recording module is not added to its channels",
                testObjectIdToTestCaseIdsMap.get(testIntegrationObject.getId()),
                testIntegrationObject.getTitle(),
                testSystemAgent.getSystemId()
            );
            log.warn(errorMsg);
            if (!doNotThrowExceptionsWhenPossible) {
                throw new ApplicationException(errorMsg);
            }
            intObjectIdsWhichFailedDuringScenariosUpdate.add(testIntegrationObject.getId());
            testCaseRunningContext.getErrorMessages().add(errorMsg);
        }
    }
}
