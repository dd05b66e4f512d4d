package com.garravan.irt.testing.testcase.run.preparation;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.DeployedArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.IFlowIsNotDeployedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The CPI part of preparing test cases for running: drops IFlow chains that can't be run, checks
 * that chain test objects hold the same IFlows as the chain they test, and checks that the IFlows
 * the test messages go to are deployed on the test system.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiTestCaseRunningPreparationService {

    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Drops the IFlow chain objects that have no sender IFlow or no chained IFlows, with a warning.
     * Throws when nothing is left and exceptions are wanted.
     */
    public List<IntegrationObject> skipCpiIflowChainObjectsNotHavingSenderOrChainedIflowsIfNeeds(TestCaseRunningContext testCaseRunningContext,
                                                                                               List<IntegrationObject> testIntegrationObjects,
                                                                                               boolean doNotThrowExceptionsWhenPossible) {
        List<IntegrationObject> filteredTestIntegrationObjects = new ArrayList<>();
        List<String> skippedObjectTitles = new ArrayList<>();
        for (IntegrationObject testIntegrationObject : testIntegrationObjects) {
            if (testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                CpiIntegrationObjectData.AdditionalData additionalData =
                    testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData();
                if (additionalData.getSenderIFlow() == null || CollectionUtils.isEmpty(additionalData.getChainedIFlows())) {
                    skippedObjectTitles.add(String.format("%s (%s)", testIntegrationObject.getTitle(), testIntegrationObject.getAgentSystemId()));
                    continue;
                }
            }
            filteredTestIntegrationObjects.add(testIntegrationObject);
        }
        if (skippedObjectTitles.isEmpty()) {
            return testIntegrationObjects;
        }
        String warningMsg = String.format(
            "Test cases will not be run on the following IFlow chains because they have no sender IFlow or no chained IFlows: %s",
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
     * A chain test object must hold the same IFlows (by name) as the chain of the test case's
     * agent object. Test objects that differ are taken out of their test cases, with an error.
     */
    public void validateChainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject(
        TestCaseRunningContext testCaseRunningContext,
        Map<String, List<String>> testCaseIdToTestObjectIdsMap,
        boolean doNotThrowExceptionsWhenPossible
    ) {
        List<String> errorMessages = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : testCaseIdToTestObjectIdsMap.entrySet()) {
            TestCase testCase = testCaseRunningContext.getTestCaseMap().get(entry.getKey());
            if (testCase == null) {
                continue;
            }
            IntegrationObject agentIntegrationObject = testCaseRunningContext.getIntegrationObjectMap().get(testCase.getAgentObjectId());
            if (agentIntegrationObject == null || agentIntegrationObject.getObjectType() != IntegrationObjectType.CHAIN) {
                continue;
            }
            Set<String> agentIFlowNames = getChainedIFlowNames(agentIntegrationObject);
            List<String> runnableTestObjectIds = testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap().get(testCase.getId());
            for (String testObjectId : entry.getValue()) {
                IntegrationObject testIntegrationObject = testCaseRunningContext.getIntegrationObjectMap().get(testObjectId);
                if (testIntegrationObject == null || testIntegrationObject.getObjectType() != IntegrationObjectType.CHAIN) {
                    continue;
                }
                Set<String> testIFlowNames = getChainedIFlowNames(testIntegrationObject);
                if (agentIFlowNames.equals(testIFlowNames)) {
                    continue;
                }
                String errorMsg = String.format(
                    "Test case %s will not be run on IFlow chain %s (%s) because its IFlows %s differ from the IFlows %s of the chain %s (%s)",
                    testCase.getId(),
                    testIntegrationObject.getTitle(),
                    testIntegrationObject.getAgentSystemId(),
                    testIFlowNames,
                    agentIFlowNames,
                    agentIntegrationObject.getTitle(),
                    agentIntegrationObject.getAgentSystemId()
                );
                log.warn(errorMsg);
                errorMessages.add(errorMsg);
                if (runnableTestObjectIds != null) {
                    runnableTestObjectIds.remove(testObjectId);
                }
            }
        }
        if (errorMessages.isEmpty()) {
            return;
        }
        testCaseRunningContext.getErrorMessages().addAll(errorMessages);
        if (!doNotThrowExceptionsWhenPossible) {
            throw new ApplicationException(StringUtils.join(errorMessages, ";\n"));
        }
    }

    /**
     * Per test system agent, the runtime data of the IFlow chains its test objects belong to.
     * Agents without chain test objects get no entry.
     */
    public Map<String, Set<IFlowRuntimeData>> buildAgentIdToIFlowsChainRuntimeDataMap(Map<String, List<String>> testObjectIdToTestCaseIdsMap,
                                                                                     Map<String, IntegrationObject> testIntegrationObjectMap,
                                                                                     String organizationId) {
        log.debug("#buildAgentIdToIFlowsChainRuntimeDataMap: testObjectIds={}, organizationId={}", testObjectIdToTestCaseIdsMap.keySet(), organizationId);
        Map<String, Set<IFlowRuntimeData>> agentIdToIFlowsChainRuntimeDataMap = new HashMap<>();
        for (String testObjectId : testObjectIdToTestCaseIdsMap.keySet()) {
            IntegrationObject testIntegrationObject = testIntegrationObjectMap.get(testObjectId);
            if (testIntegrationObject == null || testIntegrationObject.getObjectType() != IntegrationObjectType.CHAIN) {
                continue;
            }
            // IFlowRuntimeData holds no fields in this build, so the entry only marks that the
            // agent has chain test objects; their IFlows are read from the objects themselves.
            agentIdToIFlowsChainRuntimeDataMap
                .computeIfAbsent(testIntegrationObject.getAgentId(), k -> new HashSet<>())
                .add(new IFlowRuntimeData());
        }
        return agentIdToIFlowsChainRuntimeDataMap;
    }

    /**
     * Checks on the CPI test system that every IFlow of the chain test objects is deployed; IFlows
     * that are not deployed are logged, and their test messages fail when they are sent.
     */
    public void prepareCommonCpiTestingInfrastructure(List<IntegrationObject> testIntegrationObjects,
                                                      Set<IFlowRuntimeData> iFlowsChainRuntimeData,
                                                      Agent testSystemAgent) {
        if (CollectionUtils.isEmpty(testIntegrationObjects) || iFlowsChainRuntimeData.isEmpty()) {
            return;
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(testSystemAgent);
        for (IntegrationObject testIntegrationObject : testIntegrationObjects) {
            if (testIntegrationObject.getObjectType() != IntegrationObjectType.CHAIN) {
                continue;
            }
            for (String iflowName : getChainedIFlowNames(testIntegrationObject)) {
                if (!isDeployed(requestContext, iflowName)) {
                    log.warn("IFlow {} of chain {} is not deployed on test system {}",
                        iflowName, testIntegrationObject.getTitle(), testSystemAgent.getSystemId());
                }
            }
        }
    }

    /**
     * The IFlow the test messages of a test object go to (the sender scenario when one is used)
     * must be deployed on the test system; otherwise IFlowIsNotDeployedException is thrown.
     */
    public void prepareTestIntegrationFlowIfNeeds(TestCaseRunningContext testCaseRunningContext,
                                                  IntegrationObject testIntegrationObject,
                                                  Agent testSystem,
                                                  String senderScenarioId,
                                                  Set<TestCaseRunningMode> testCaseRunningModes) {
        log.debug("#prepareTestIntegrationFlowIfNeeds: testObject={}, testSystem={}, senderScenarioId={}, runningModes={}",
            testIntegrationObject.getId(), testSystem.getSystemId(), senderScenarioId, testCaseRunningModes);
        IntegrationObject entryIntegrationObject = testIntegrationObject;
        if (senderScenarioId != null && testCaseRunningContext.getIntegrationObjectMap().containsKey(senderScenarioId)) {
            entryIntegrationObject = testCaseRunningContext.getIntegrationObjectMap().get(senderScenarioId);
        }
        if (entryIntegrationObject.getObjectType() != IntegrationObjectType.IFLOW
            && entryIntegrationObject.getObjectType() != IntegrationObjectType.CHAIN) {
            return;
        }
        String iflowTechnicalName = entryIntegrationObject.getCpiIntegrationObjectData().getTechnicalName();
        if (iflowTechnicalName == null) {
            return;
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(testSystem);
        if (!isDeployed(requestContext, iflowTechnicalName)) {
            throw new IFlowIsNotDeployedException(String.format("IFlow %s is not deployed on test system %s",
                iflowTechnicalName, testSystem.getSystemId()));
        }
        if (testCaseRunningModes != null && testCaseRunningModes.contains(TestCaseRunningMode.RUN_WITH_TEST_DATA)) {
            log.debug("Test object {} runs with test data on test system {}", testIntegrationObject.getId(), testSystem.getSystemId());
        }
    }

    private boolean isDeployed(RequestContext requestContext, String iflowTechnicalName) {
        DeployedArtifact deployedArtifact = cpiIntegrationFlowClient.getDeployedArtifactInfo(requestContext, iflowTechnicalName);
        return deployedArtifact != null && "DEPLOYED".equals(deployedArtifact.getDeployState());
    }

    private Set<String> getChainedIFlowNames(IntegrationObject chainIntegrationObject) {
        List<CpiObjectShortInfo> chainedIFlows = chainIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getChainedIFlows();
        if (chainedIFlows == null) {
            return Collections.emptySet();
        }
        return chainedIFlows.stream()
            .map(CpiObjectShortInfo::getName)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }
}
