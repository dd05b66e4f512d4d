/*
 * Prepares a batch of requested test cases for running and returns a TestCaseRunningContext that
 * records which test cases can run on which test integration objects and agents.
 * prepareTestCasesForRunning drives the whole flow in a fixed order: it loads the test cases,
 * validates licences and resolves test-case-to-test-object links, from mapping configurations or
 * from stored links. It then drops links, test cases, objects and agents that cannot be used, and
 * hands the remaining objects to the PI (PRO), CPI and API management helper services for
 * platform-specific preparation. The private steps share the context and two id maps and change
 * them in place, so each step relies on what the earlier ones removed or filled. Fatal conditions
 * either mark the context and return it, or throw ApplicationException, depending on
 * doNotThrowExceptionsWhenPossible.
 */
package com.garravan.irt.testing.testcase.run.preparation;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service with constructor injection of the final fields. Apart from the injected
 * collaborators and the configured delay it keeps no state, so everything about one run lives in
 * the context that each call builds.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseRunningPreparationService {

    private final AgentDao agentDao;
    private final TestCaseDao testCaseDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final SharedConfigService sharedConfigService;
    private final LicenseService licenseService;
    /**
     * Platform helpers: the PI one handles PRO objects and agents, the CPI one handles CPI objects
     * and iflow chains, and the API management one is used only to enable tracing.
     */
    private final PiTestCaseRunningPreparationService piTestCaseRunningPreparationService;
    private final CpiTestCaseRunningPreparationService cpiTestCaseRunningPreparationService;
    private final ApiManagementTestCaseRunningPreparationService apiManagementTestCaseRunningPreparationService;

    /**
     * Pause, passed to Thread.sleep and so in milliseconds, taken once after all objects are
     * prepared and only if at least one special PRO scenario reported an update; the default 0
     * turns the pause off.
     */
    @Value("${irt.testing.pro.delay-after-updating-special-testing-scenarios:0}")
    private long delayAfterUpdatingSpecialTestingScenarios;

    /**
     * Runs in one transaction. The same test case id may appear under several testing templates.
     * The mapping configuration map may be null, which makes every test case use its stored links.
     * The returned context always carries error and warning messages; its per-test-case object
     * lists are empty for test cases that cannot run.
     */
    @Transactional
    public TestCaseRunningContext prepareTestCasesForRunning(Map<String, List<String>> testingTemplateIdToTestCaseIds,
                                                             boolean activateChangeList,
                                                             boolean updateChannelsWithPassword,
                                                             List<String> integrationObjectIdsWithPassword,
                                                             boolean doNotThrowExceptionsWhenPossible,
                                                             String organizationId,
                                                             TestCaseType testCaseType,
                                                             Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap) {
        log.debug(
            "#prepareTestCasesForRunning: "
                + "testingTemplateIdToTestCaseIds={}, "
                + "activateChangeList={}, "
                + "updateChannelsWithPassword={}, "
                + "integrationObjectIdsWithPassword={}, "
                + "doNotThrowExceptionsWhenPossible={}, "
                + "organizationId={}, "
                + "testCaseType={}, "
                + "testingTemplateIdAndTestCaseIdToMappingConfigurationMap={}",
            testingTemplateIdToTestCaseIds,
            activateChangeList,
            updateChannelsWithPassword,
            integrationObjectIdsWithPassword,
            doNotThrowExceptionsWhenPossible,
            organizationId,
            testCaseType,
            testingTemplateIdAndTestCaseIdToMappingConfigurationMap
        );
        // Fixed to true here and passed on to licence checks, running-mode resolution and PI
        // infrastructure preparation.
        boolean batchMode = true;

        // Called first, before any DAO search made in this call.
        testCaseDao.initBatchSession();

        // The context starts empty for the organization; the settings copied here travel with it
        // to the later steps.
        TestCaseRunningContext testCaseRunningContext = new TestCaseRunningContext(organizationId);
        testCaseRunningContext.setActivateChangeList(activateChangeList);
        testCaseRunningContext.setIntegrationObjectIdsWithPassword(integrationObjectIdsWithPassword);
        testCaseRunningContext.setTestCaseType(testCaseType);
        // Flattens all templates' ids and removes repeats, so a test case listed under two
        // templates is searched once; e.g. {T1:[a,b], T2:[b,c]} gives [a,b,c].
        List<String> testCaseIdsFromRequest = testingTemplateIdToTestCaseIds.values()
            .stream()
            .flatMap(Collection::stream)
            .distinct()
            .toList();
        // Only test cases that exist for this organization come back; ids that were not found are
        // reported further down by validateNotFoundTestCases.
        List<TestCase> testCases = testCaseDao.searchByCriteria(
            TestCaseSearchCriteria.builder(organizationId)
                .testCaseIds(testCaseIdsFromRequest)
                .build()
        );
        // Licence validation comes before the empty check and is not governed by
        // doNotThrowExceptionsWhenPossible; its parallel-multicast check throws directly.
        validateLicenseForTestCaseRunning(testCases, organizationId, batchMode);
        // Later steps remove entries from this map, so its key set is the current set of test
        // cases still in play.
        testCaseRunningContext.setTestCaseMap(Utils.buildMapFromList(testCases, AbstractEntity::getId, TestCase::getSelf));
        // Finding no test case at all is fatal. Depending on the flag, the marked context is
        // returned or the collected errors are thrown.
        if (testCases.isEmpty()) {
            String errorMsg = String.format("Test Cases with ids %s were not found!", StringUtils.join(testCaseIdsFromRequest, ", "));
            testCaseRunningContext.getErrorMessages().add(errorMsg);
            testCaseRunningContext.setFatalErrorExists(true);

            log.error(errorMsg);

            if (doNotThrowExceptionsWhenPossible) {
                return testCaseRunningContext;
            } else {
                throw new ApplicationException(StringUtils.join(testCaseRunningContext.getErrorMessages(), ",\n"));
            }
        }
        log.debug("{} test cases were found.", testCases.size());

        // A partial miss is only recorded as an error message and does not stop the run.
        validateNotFoundTestCases(testCaseRunningContext, testCaseIdsFromRequest);

        // Also stores the template-to-test-case-to-object-ids map in the context; the returned set
        // is mutable and is trimmed by the confidential-data check below.
        Set<TestObjectToTestCaseLink> testObjectToTestCaseLinks = resolveLinksBetweenTestCasesAndTestIntegrationObjects(
            testCaseRunningContext,
            testingTemplateIdToTestCaseIds,
            testingTemplateIdAndTestCaseIdToMappingConfigurationMap,
            organizationId
        );

        // An empty set can come from missing links, from mapping configurations without a matching
        // agent object, or from the empty list that resolution returned.
        if (CollectionUtils.isEmpty(testObjectToTestCaseLinks)) {
            String errorMsg = String.format(
                "Test Cases with ids %s were found, but they can't be run because none of them are linked with test objects " +
                    "or that link can't be resolved in runtime or links are skipped during previous validations",
                StringUtils.join(testCaseRunningContext.getTestCaseMap().keySet(), ", ")
            );
            testCaseRunningContext.getErrorMessages().add(errorMsg);
            testCaseRunningContext.setFatalErrorExists(true);

            log.error(errorMsg);

            if (doNotThrowExceptionsWhenPossible) {
                return testCaseRunningContext;
            } else {
                throw new ApplicationException(StringUtils.join(testCaseRunningContext.getErrorMessages(), ";\n"));
            }
        }

        // Removes, in place, the links of confidential test cases that point to test systems they
        // may not use; it must run before the id maps below are built from the set.
        checkTestCasesHavingConfidentialData(
            testCaseRunningContext,
            testObjectToTestCaseLinks,
            organizationId
        );

        // Groups links by test case; e.g. links (a,o1), (a,o2), (b,o1) give {a:[o1,o2], b:[o1]}.
        Map<String, List<String>> testCaseIdToTestObjectIdsMap = Utils.buildMultiValueMapFromList(
            new ArrayList<>(testObjectToTestCaseLinks),
            TestObjectToTestCaseLink::getTestCaseId,
            TestObjectToTestCaseLink::getTestIntegrationObjectId
        );

        // A test case with no remaining link, including one whose links were all removed by the
        // confidential check, leaves the test case map here with an error message.
        excludeTestCasesThatAreNotLinkedWithAnyTestObject(
            testCaseRunningContext,
            testCaseIdToTestObjectIdsMap
        );

        // The inverse grouping: the links above give {o1:[a,b], o2:[a]}; its keys are the test
        // objects to load.
        Map<String, List<String>> testObjectIdToTestCaseIdsMap = Utils.buildMultiValueMapFromList(
            new ArrayList<>(testObjectToTestCaseLinks),
            TestObjectToTestCaseLink::getTestIntegrationObjectId,
            TestObjectToTestCaseLink::getTestCaseId
        );
        // Test configuration is loaded because running modes and sender scenario ids are later
        // derived from it.
        List<IntegrationObject> testIntegrationObjects = integrationObjectSearchService.searchByCriteria(
            IntegrationObjectSearchCriteria.builder(organizationId)
                .integrationObjectIds(new ArrayList<>(testObjectIdToTestCaseIdsMap.keySet()))
                .initObjectData(true)
                .initRecordingConfiguration(true)
                .initTestConfiguration(true)
                .build()
        );
        // Deleted objects are also removed in place from both id maps. A test case whose objects
        // were all deleted keeps an entry with an empty list and ends up not runnable.
        testIntegrationObjects = skipDeletedTestIntegrationObjects(
            testCaseRunningContext,
            testIntegrationObjects,
            testCaseIdToTestObjectIdsMap,
            testObjectIdToTestCaseIdsMap
        );
        // At this point the error lists both errors and warnings, because the deleted-object
        // warning explains why nothing is left.
        if (CollectionUtils.isEmpty(testIntegrationObjects)) {
            String errorMsg = String.format(
                "Test Cases with ids %s can't be run because all their test objects are deleted or can't be resolved",
                StringUtils.join(testCaseRunningContext.getTestCaseMap().keySet(), ", ")
            );
            testCaseRunningContext.getErrorMessages().add(errorMsg);
            testCaseRunningContext.setFatalErrorExists(true);

            log.error(errorMsg);

            if (doNotThrowExceptionsWhenPossible) {
                return testCaseRunningContext;
            } else {
                throw new ApplicationException(StringUtils.join(
                    ListUtils.union(testCaseRunningContext.getErrorMessages(), testCaseRunningContext.getWarningMessages()),
                    ";\n"
                ));
            }
        }

        // Only agents whose platform is available for creating and testing are returned; objects
        // on other agents find no agent in the map built next.
        List<Agent> testSystemAgents = agentDao.searchByCriteria(
            AgentSearchCriteria.builder(organizationId)
                .agentIds(Utils.getValuesList(testIntegrationObjects, IntegrationObject::getAgentId))
                .platforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects())
                .build()
        );
        Map<String, Agent> testSystemAgentsMap = Utils.buildIdToObjectMap(testSystemAgents, AbstractEntity::getId);

        // Both helpers return a possibly shorter list; testObjectIdToTestCaseIdsMap still contains
        // the ids of objects they dropped.
        testIntegrationObjects = piTestCaseRunningPreparationService.skipPiTestIntegrationObjectsWithUndefinedProcessingTypeIfNeeds(
            testCaseRunningContext,
            testIntegrationObjects,
            testSystemAgentsMap,
            doNotThrowExceptionsWhenPossible
        );
        testIntegrationObjects = cpiTestCaseRunningPreparationService.skipCpiIflowChainObjectsNotHavingSenderOrChainedIflowsIfNeeds(
            testCaseRunningContext,
            testIntegrationObjects,
            doNotThrowExceptionsWhenPossible
        );

        // Built after the skips, so objects dropped by the helpers are absent here; the
        // running-mode builder ignores ids it cannot find in this map.
        Map<String, IntegrationObject> testIntegrationObjectMap = Utils.buildIdToObjectMap(testIntegrationObjects, AbstractEntity::getId);

        Map<String, Set<TestCaseRunningMode>> testObjectIdToTestCaseRunningModes = buildTestObjectIdToTestCaseRunningModesMap(
            testObjectIdToTestCaseIdsMap,
            testIntegrationObjectMap,
            testCaseRunningContext,
            batchMode
        );

        // Drops production and virtual agents; if none are left it throws whatever the flag says.
        List<Agent> filteredTestSystemAgents = skipAgentsThatCanNotBeUsedAsTestSystems(
            testCaseRunningContext,
            testSystemAgents
        );
        // Keyed by agent id for every remaining object, including objects of agents that were just
        // filtered out; those objects are never read, because only filtered agents are looked up
        // below.
        Map<String, List<IntegrationObject>> testSystemAgentIdToTestObjectsMap = Utils.buildMultiValueMapFromList(
            testIntegrationObjects,
            IntegrationObject::getAgentId,
            IntegrationObject::getSelf
        );

        // Filled during PI infrastructure preparation; a test case linked with any of these
        // objects is not runnable.
        Set<String> intObjectIdsWhichFailedDuringScenariosUpdate = new HashSet<>();

        // Must run before the per-test-case lists are computed, because it fills the failed-object
        // set they consult.
        prepareCommonInfrastructureObjectsForTestingOnTestSystem(
            testCaseRunningContext,
            intObjectIdsWhichFailedDuringScenariosUpdate,
            testObjectIdToTestCaseIdsMap,
            testIntegrationObjectMap,
            filteredTestSystemAgents,
            testSystemAgentIdToTestObjectsMap,
            organizationId,
            doNotThrowExceptionsWhenPossible,
            batchMode
        );

        // The agent map first holds only usable test systems; agents of agent and sender objects
        // are added later.
        testCaseRunningContext.setAgentMap(Utils.buildMapFromList(filteredTestSystemAgents, AbstractEntity::getId, Agent::getSelf));
        for (Agent testAgentSystem : filteredTestSystemAgents) {
            // An agent whose test objects were all skipped earlier has no entry in this map and
            // contributes no objects.
            for (IntegrationObject testIntegrationObject : testSystemAgentIdToTestObjectsMap.getOrDefault(testAgentSystem.getId(), Collections.emptyList())) {
                testCaseRunningContext.getIntegrationObjectMap().put(testIntegrationObject.getId(), testIntegrationObject);
            }
        }
        // For each test case, its linked objects are intersected with the objects of usable
        // agents. E.g. a linked to [o1,o2] with only o1 in the context gives [o1]; if o1 is also
        // in the failed set, a gets [].
        for (Map.Entry<String, List<String>> testCaseIdToTestObjectIdsMapEntry : testCaseIdToTestObjectIdsMap.entrySet()) {
            List<String> filteredObjectIdsLinkedWithCurrentTestCase = ListUtils.intersection(
                new ArrayList<>(testCaseRunningContext.getIntegrationObjectMap().keySet()),
                testCaseIdToTestObjectIdsMapEntry.getValue()
            );

            boolean runnable = CollectionUtils.isNotEmpty(filteredObjectIdsLinkedWithCurrentTestCase)
                && ListUtils.intersection(
                new ArrayList<>(intObjectIdsWhichFailedDuringScenariosUpdate),
                filteredObjectIdsLinkedWithCurrentTestCase
            ).isEmpty();
            // An empty list marks the test case as not runnable; it still keeps its entry.
            testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap().put(
                testCaseIdToTestObjectIdsMapEntry.getKey(),
                runnable ? filteredObjectIdsLinkedWithCurrentTestCase : new ArrayList<>()
            );
        }

        // Sender scenario objects and each remaining test case's agent object must be loaded as
        // well, even though they are not prepared as test objects.
        Set<String> senderScenarioIds = collectSenderScenarioIds(testCaseRunningContext);
        Set<String> agentObjectIdsAndSenderScenarioIds = new HashSet<>(senderScenarioIds);
        agentObjectIdsAndSenderScenarioIds.addAll(Utils.getValuesList(
            new ArrayList<>(testCaseRunningContext.getTestCaseMap().values()),
            TestCase::getAgentObjectId
        ));
        // Only ids not yet in the context are fetched, with object data but without test
        // configuration, and they are only added to the object map; the prepare loop below takes
        // its objects from the test case lists.
        List<String> agentIntegrationObjectsWhichAreNotLoadedYet = ListUtils.subtract(
            new ArrayList<>(agentObjectIdsAndSenderScenarioIds),
            new ArrayList<>(testCaseRunningContext.getIntegrationObjectMap().keySet())
        );
        if (CollectionUtils.isNotEmpty(agentIntegrationObjectsWhichAreNotLoadedYet)) {
            testCaseRunningContext.getIntegrationObjectMap().putAll(
                Utils.buildMapFromList(
                    integrationObjectSearchService.searchByCriteria(
                        IntegrationObjectSearchCriteria.builder(organizationId)
                            .initObjectData(true)
                            .integrationObjectIds(agentIntegrationObjectsWhichAreNotLoadedYet)
                            .build()
                    ),
                    AbstractEntity::getId,
                    IntegrationObject::getSelf
                )
            );
        }

        // Collects the agents of every object now in the context, agent and sender objects
        // included, that are not loaded yet; these agents do not go through
        // skipAgentsThatCanNotBeUsedAsTestSystems.
        List<String> agentSystemAgentsWhichAreNotLoadedYet = ListUtils.subtract(
            Utils.getValuesList(new ArrayList<>(testCaseRunningContext.getIntegrationObjectMap().values()), IntegrationObject::getAgentId),
            new ArrayList<>(testCaseRunningContext.getAgentMap().keySet())
        );
        if (CollectionUtils.isNotEmpty(agentSystemAgentsWhichAreNotLoadedYet)) {
            testCaseRunningContext.getAgentMap().putAll(
                Utils.buildMapFromList(
                    agentDao.searchByCriteria(
                        AgentSearchCriteria.builder(organizationId)
                            .agentIds(agentSystemAgentsWhichAreNotLoadedYet)
                            .platforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects())
                            .build()
                    ),
                    AbstractEntity::getId,
                    Agent::getSelf
                )
            );
        }

        // Runs after agent objects are loaded, since it compares chain test objects with their
        // agent objects.
        cpiTestCaseRunningPreparationService.validateChainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject(
            testCaseRunningContext,
            testCaseIdToTestObjectIdsMap,
            doNotThrowExceptionsWhenPossible
        );

        piTestCaseRunningPreparationService.enrichPiIntegrationObjectsWithSenderModuleProcess(testCaseRunningContext, organizationId);

        // Rebuilds the object-to-test-cases map from the final runnable lists, reusing the same
        // map object. E.g. {a:[o1], b:[o1,o2], c:[]} gives {o1:[a,b], o2:[b]} and testObjectIds
        // {o1,o2}. The running-mode map built earlier is not recomputed.
        Set<String> testObjectIds = new HashSet<>();
        testObjectIdToTestCaseIdsMap.clear();
        testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap().forEach((testCaseId, testObjectIdsOfCurrentTestCase) -> {
            testObjectIds.addAll(testObjectIdsOfCurrentTestCase);

            testObjectIdsOfCurrentTestCase.forEach(testObjectId -> {
                if (!testObjectIdToTestCaseIdsMap.containsKey(testObjectId)) {
                    testObjectIdToTestCaseIdsMap.put(testObjectId, new ArrayList<>());
                }
                testObjectIdToTestCaseIdsMap.get(testObjectId).add(testCaseId);
            });
        });

        boolean atLeastOneSpecialTestingProScenarioWasUpdated = false;

        // Each object is prepared once per run, however many test cases use it.
        for (String testIntegrationObjectId : testObjectIds) {
            IntegrationObject testIntegrationObject = testCaseRunningContext.getIntegrationObjectMap().get(testIntegrationObjectId);

            // A failure for one object is logged; it is either rethrown wrapped or, with the flag
            // set, ignored, so the remaining objects are still prepared and the object stays in
            // the test case lists.
            try {
                Agent testSystem = testCaseRunningContext.getAgentMap().get(testIntegrationObject.getAgentId());

                // Derived per object; CPI chains always use their sender iflow id.
                String senderScenarioId = getSenderScenarioId(testIntegrationObject, testSystem);

                switch (testIntegrationObject.getPlatform()) {
                    // The PRO helper gets the test case ids linked with this object; a true result
                    // asks for the pause after the loop.
                    case PRO -> {
                        boolean specialTestingScenarioUpdated = piTestCaseRunningPreparationService.prepareSpecialTestingScenario(
                            testCaseRunningContext,
                            testIntegrationObject,
                            testSystem,
                            senderScenarioId,
                            testObjectIdToTestCaseIdsMap.get(testIntegrationObject.getId())
                        );
                        if (specialTestingScenarioUpdated) {
                            atLeastOneSpecialTestingProScenarioWasUpdated = true;
                        }
                    }
                    // The CPI helper gets the set of running modes collected for this object's
                    // test cases.
                    case CPI ->
                        cpiTestCaseRunningPreparationService.prepareTestIntegrationFlowIfNeeds(
                            testCaseRunningContext,
                            testIntegrationObject,
                            testSystem,
                            senderScenarioId,
                            testObjectIdToTestCaseRunningModes.get(testIntegrationObject.getId())
                        );
                    // API management objects need no more than tracing enabled on their test
                    // system.
                    case API_MANAGEMENT -> apiManagementTestCaseRunningPreparationService.enableTracing(
                        testIntegrationObject,
                        testSystem
                    );
                    // This throw happens inside the try, so with the flag set an unsupported
                    // platform is only logged, like any other failure.
                    default ->
                        throw new ApplicationException("Platform %s is not supported in testing tool".formatted(testIntegrationObject.getPlatform()));
                }
            } catch (Exception ex) {
                // The message names the object's title and its agent system id.
                String errorMessage = "Could not prepare test object %s from system %s for message sending".formatted(
                    testIntegrationObject.getObjectData().getTitle(),
                    testIntegrationObject.getAgentSystemId()
                );
                log.error(errorMessage, ex);

                if (!doNotThrowExceptionsWhenPossible) {
                    throw new ApplicationException(errorMessage, ex);
                }
            }
        }
        // A single pause covers all updated scenarios, not one per object.
        if (atLeastOneSpecialTestingProScenarioWasUpdated && delayAfterUpdatingSpecialTestingScenarios != 0) {
            try {
                Thread.sleep(delayAfterUpdatingSpecialTestingScenarios);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so callers can still see the interruption; the
                // context is returned anyway.
                Thread.currentThread().interrupt();
                log.warn("Interrupted exception occurred while waiting after special testing pro scenarios update: " + ex.getMessage(), ex);
            }
        }
        return testCaseRunningContext;
    }

    /**
     * Runs four checks in order: the general testing-object licence, the CPI parallel-multicast
     * guard on agent objects, the licence for the platforms of those agent objects' agents, and
     * the per-test-case licence.
     */
    private void validateLicenseForTestCaseRunning(List<TestCase> testCases, String organizationId, boolean batchMode) {
        licenseService.validateTestingObjectLicense(testCases, organizationId, batchMode);

        // Loads the test cases' agent objects with object data, because the CPI additional data
        // read below comes from it.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Utils.getValuesList(testCases, TestCase::getAgentObjectId));
        integrationObjectSearchCriteria.setInitObjectData(true);

        List<IntegrationObject> agentIntegrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);

        // Only CPI agent objects are checked; one object flagged with a parallel multicast that
        // was not updated manually aborts the whole run.
        for (IntegrationObject agentIntegrationObject : agentIntegrationObjects) {
            if (!agentIntegrationObject.getPlatform().isCpi()) {
                continue;
            }
            if (agentIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet()) {
                throw new ApplicationException("IFlow has a Parallel Gateway element. Due to a known bug in CPI, the order of the Multicast index may be indeterminate unless you manually update the IFlow via the CPI UI. This can affect testing. Please re-save the IFlow and then synchronize it in the Garravan tool.");
            }
        }

        // Unlike the other agent searches here, no platform filter is set, so the platform set
        // reflects every agent of the agent objects.
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(
            Utils.getValuesList(agentIntegrationObjects, IntegrationObject::getAgentId)
        );
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
        licenseService.validateTestCaseRunning(organizationId, Utils.getValuesSet(agents, Agent::getPlatform), batchMode);

        licenseService.validateParticularTestCasesRunning(organizationId, testCases, batchMode);
    }

    /**
     * Reports requested ids that are missing from the test case map; e.g. requested [a,b,c] with a
     * and c found gives [b]. This is an error message only and does not mark the run fatal.
     */
    private void validateNotFoundTestCases(TestCaseRunningContext testCaseRunningContext, List<String> testCaseIdsFromRequest) {
        final List<String> notFoundTestCaseIds = ListUtils.subtract(testCaseIdsFromRequest, new ArrayList<>(testCaseRunningContext.getTestCaseMap().keySet()));
        if (CollectionUtils.isNotEmpty(notFoundTestCaseIds)) {
            String errorMsg = String.format("Test Cases with ids %s were not found.", StringUtils.join(notFoundTestCaseIds, ", "));
            testCaseRunningContext.getErrorMessages().add(errorMsg);

            log.warn(errorMsg);
        }
    }

    /**
     * Resolves links from two sources. A test case whose mapping configuration lists agent objects
     * takes the test objects of the entry whose id equals its agent object id. A test case without
     * such a configuration takes links stored for it, fetched in one DAO call. With a
     * configuration but no matching entry, the test case gets an empty list and no links.
     */
    private Set<TestObjectToTestCaseLink> resolveLinksBetweenTestCasesAndTestIntegrationObjects(
        TestCaseRunningContext testCaseRunningContext,
        Map<String, List<String>> testingTemplateIdToTestCaseIds,
        Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap,
        String organizationId
    ) {
        Set<TestObjectToTestCaseLink> testObjectToTestCaseLinks = new HashSet<>();
        // Template id, then test case id, then object ids; stored in the context at the end.
        Map<String, Map<String, List<String>>> testingTemplateIdToTestCaseIdToTestObjectIdsMap = new HashMap<>();

        Map<String, List<String>> testingTemplateIdToTestCaseIdsWithoutMappingConfiguration = new HashMap<>();

        for (Map.Entry<String, List<String>> testingTemplateIdToTestCaseIdsEntry : testingTemplateIdToTestCaseIds.entrySet()) {
            String testingTemplateId = testingTemplateIdToTestCaseIdsEntry.getKey();
            Map<String, List<String>> testCaseIdToTestObjectIdsMap = new HashMap<>();
            testingTemplateIdToTestCaseIdToTestObjectIdsMap.put(testingTemplateId, testCaseIdToTestObjectIdsMap);
            List<String> testCaseIds = testingTemplateIdToTestCaseIdsEntry.getValue();

            for (String testCaseId : testCaseIds) {
                // Ids that were not found are skipped and get no entry under this template.
                TestCase testCase = testCaseRunningContext.getTestCaseMap().get(testCaseId);
                if (testCase == null) {
                    continue;
                }
                // The list is registered before it is filled, so a test case whose mapping has no
                // usable entry still shows up with an empty list.
                List<String> testObjectIdsList = new ArrayList<>();
                testCaseIdToTestObjectIdsMap.put(testCaseId, testObjectIdsList);
                MappingConfiguration mappingConfiguration = null;
                if (testingTemplateIdAndTestCaseIdToMappingConfigurationMap != null) {
                    mappingConfiguration = testingTemplateIdAndTestCaseIdToMappingConfigurationMap
                        .get(new PairOfStrings(testingTemplateId, testCase.getId()));
                }
                // A configuration with no agent objects is treated the same as no configuration
                // and falls back to stored links.
                if (mappingConfiguration == null || CollectionUtils.isEmpty(mappingConfiguration.getAgentIntegrationObjects())) {
                    if (!testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.containsKey(testingTemplateId)) {
                        testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.put(testingTemplateId, new ArrayList<>());
                    }
                    testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.get(testingTemplateId).add(testCase.getId());
                    continue;
                }
                // Indexes the configuration's agent objects by id so the test case's own agent
                // object can be looked up.
                Map<String, MappingConfiguration.IntegrationObjectShortInfo> idToAgentIntegrationObjectShortInfoMap = Utils.buildIdToObjectMap(
                    mappingConfiguration.getAgentIntegrationObjects(),
                    MappingConfiguration.IntegrationObjectShortInfo::getId
                );
                MappingConfiguration.IntegrationObjectShortInfo agentIntegrationObjectShortInfo =
                    idToAgentIntegrationObjectShortInfoMap.get(testCase.getAgentObjectId());
                if (agentIntegrationObjectShortInfo == null || CollectionUtils.isEmpty(agentIntegrationObjectShortInfo.getTestIntegrationObjects())) {
                    log.warn(
                        "Test Case with id {} cannot be processed because there is no a valid ticket mapping configuration for it",
                        testCase.getId()
                    );
                    continue;
                }
                // Each test object listed for the agent object becomes one link and one entry in
                // this template's list.
                for (MappingConfiguration.IntegrationObjectShortInfo testIntegrationObjectShortInfo : agentIntegrationObjectShortInfo.getTestIntegrationObjects()) {
                    final TestObjectToTestCaseLink testObjectToTestCaseLink = new TestObjectToTestCaseLink();
                    testObjectToTestCaseLink.setTestCaseId(testCase.getId());
                    testObjectToTestCaseLink.setTestIntegrationObjectId(testIntegrationObjectShortInfo.getId());

                    testObjectToTestCaseLinks.add(testObjectToTestCaseLink);

                    testObjectIdsList.add(testIntegrationObjectShortInfo.getId());
                }
            }
        }

        // Merges ids across templates so each test case is queried only once, even when several
        // templates list it.
        Set<String> testCaseIdsWithoutMappingConfiguration = new HashSet<>();
        for (
            List<String> testCaseIdsWithoutMappingConfigurationForTestingTemplate :
            testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.values()
        ) {
            testCaseIdsWithoutMappingConfiguration.addAll(testCaseIdsWithoutMappingConfigurationForTestingTemplate);
        }
        List<TestObjectToTestCaseLink> testObjectToTestCaseLinksWithoutMappingConfiguration = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
            new ArrayList(testCaseIdsWithoutMappingConfiguration),
            organizationId
        );

        // Stored links join the links taken from mapping configurations in the same set.
        testObjectToTestCaseLinks.addAll(testObjectToTestCaseLinksWithoutMappingConfiguration);

        Map<String, List<String>> testCaseIdToTestObjectIdsWithoutMappingConfiguration =
            Utils.buildMultiValueMapFromList(
                testObjectToTestCaseLinksWithoutMappingConfiguration,
                TestObjectToTestCaseLink::getTestCaseId,
                TestObjectToTestCaseLink::getTestIntegrationObjectId
            );

        // Copies the stored links into every template that listed the test case; a test case with
        // no stored links keeps the empty list put in place above.
        for (
            Map.Entry<String, List<String>> withoutMappingConfigurationEntry :
            testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.entrySet()
        ) {
            Map<String, List<String>> testCaseIdToTestObjectIdsMap =
                testingTemplateIdToTestCaseIdToTestObjectIdsMap.get(withoutMappingConfigurationEntry.getKey());
            for (String testCaseIdWithoutMappingConfiguration : withoutMappingConfigurationEntry.getValue()) {
                if (testCaseIdToTestObjectIdsWithoutMappingConfiguration.containsKey(testCaseIdWithoutMappingConfiguration)) {
                    testCaseIdToTestObjectIdsMap.put(
                        testCaseIdWithoutMappingConfiguration,
                        testCaseIdToTestObjectIdsWithoutMappingConfiguration.get(testCaseIdWithoutMappingConfiguration)
                    );
                }
            }
        }

        testCaseRunningContext.setTestingTemplateIdToTestCaseIdToTestObjectIdsMap(testingTemplateIdToTestCaseIdToTestObjectIdsMap);
        return testObjectToTestCaseLinks;
    }

    /**
     * For every link of a test case marked as holding confidential data, the link is removed if
     * the agent of its test object is not a secured test system, or if that agent is PRO and the
     * test case's processing type is not suitable for confidential data. One warning is produced
     * for each failed check.
     */
    private void checkTestCasesHavingConfidentialData(
        TestCaseRunningContext testCaseRunningContext,
        Set<TestObjectToTestCaseLink> testObjectToTestCaseLinks,
        String organizationId
    ) {
        // Nothing to check, so the two searches are skipped.
        if (testObjectToTestCaseLinks.isEmpty()) {
            return;
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        List<String> testObjectIds = Utils.getValuesList(testObjectToTestCaseLinks, TestObjectToTestCaseLink::getTestIntegrationObjectId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(testObjectIds);
        List<IntegrationObject> testIntegrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);
        Map<String, IntegrationObject> testIntegrationObjectsMap = Utils.buildIdToObjectMap(testIntegrationObjects, AbstractEntity::getId);

        List<String> agentIds = Utils.getValuesList(testIntegrationObjects, IntegrationObject::getAgentId);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(agentIds);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
        List<Agent> testSystemAgents = agentDao.searchByCriteria(agentSearchCriteria);
        Map<String, Agent> testSystemAgentsMap = Utils.buildIdToObjectMap(testSystemAgents, AbstractEntity::getId);

        List<String> errorMessagesOfSkippedTestCases = new ArrayList<>();
        // An explicit iterator is used so links can be removed from the set while it is being
        // walked.
        Iterator<TestObjectToTestCaseLink> testObjectToTestCaseLinkIterator = testObjectToTestCaseLinks.iterator();
        while (testObjectToTestCaseLinkIterator.hasNext()) {
            TestObjectToTestCaseLink testObjectToTestCaseLink = testObjectToTestCaseLinkIterator.next();
            // Links are created only for test cases in the map, so this lookup finds the test
            // case.
            TestCase testCase = testCaseRunningContext.getTestCaseMap().get(testObjectToTestCaseLink.getTestCaseId());
            if (testCase.isHasConfidentialData()) {
                IntegrationObject testIntegrationObject = testIntegrationObjectsMap.get(testObjectToTestCaseLink.getTestIntegrationObjectId());
                Agent testAgent = testSystemAgentsMap.get(testIntegrationObject.getAgentId());
                // the link is removed once even if both checks fail
                boolean linkSkipped = false;
                if (!testAgent.isSecuredTestSystem()) {
                    String errorMessage = String.format(
                        "Test case %s has confidential data and will not be run on test system %s " +
                            "because this system is not marked as secured, link to the test object is skipped",
                        testCase.getId(),
                        testAgent.getSystemId()
                    );
                    log.warn(errorMessage);
                    errorMessagesOfSkippedTestCases.add(errorMessage);

                    linkSkipped = true;
                }
                // The processing-type rule applies only to PRO test systems.
                if (
                    Platform.PRO.equals(testAgent.getPlatform()) &&
                        !ProcessingType.isSuitableForTestCaseRunningWithConfidentialData(testCase.getProcessingType())
                ) {
                    String errorMessage = String.format(
                        "Test case %s has confidential data and will not be run because only EO/EOIO/BE can be run safely " +
                            "for now but this test case is %s, link to the test object is skipped",
                        testCase.getId(),
                        testCase.getProcessingType().getShortName()
                    );
                    log.warn(errorMessage);
                    errorMessagesOfSkippedTestCases.add(errorMessage);

                    linkSkipped = true;
                }
                if (linkSkipped) {
                    testObjectToTestCaseLinkIterator.remove();
                }
            }
        }
        // The reasons are stored as errors, but they do not mark the run fatal.
        testCaseRunningContext.getErrorMessages().addAll(errorMessagesOfSkippedTestCases);
    }

    /**
     * Iterates over a copy of the keys because entries are removed from the live map inside the
     * loop.
     */
    private void excludeTestCasesThatAreNotLinkedWithAnyTestObject(
        TestCaseRunningContext testCaseRunningContext,
        Map<String, List<String>> testCaseIdToTestObjectIdsMap
    ) {
        Set<String> testCaseIds = new HashSet<>(testCaseRunningContext.getTestCaseMap().keySet());
        for (String testCaseId : testCaseIds) {
            if (testCaseIdToTestObjectIdsMap.containsKey(testCaseId)) {
                continue;
            }
            testCaseRunningContext.getTestCaseMap().remove(testCaseId);
            String errorMsg = String.format("Test Case with id %s is not linked with any Test Integration Object.", testCaseId);
            testCaseRunningContext.getErrorMessages().add(errorMsg);

            log.warn(errorMsg);
        }
    }

    /**
     * Prepares shared infrastructure once per usable test system, for the PRO or CPI agents only;
     * the CPI chain runtime data for all agents is computed before the loop.
     */
    private void prepareCommonInfrastructureObjectsForTestingOnTestSystem(
        TestCaseRunningContext testCaseRunningContext,
        Set<String> intObjectIdsWhichFailedDuringScenariosUpdate,
        Map<String, List<String>> testObjectIdToTestCaseIdsMap,
        Map<String, IntegrationObject> testIntegrationObjectMap,
        List<Agent> filteredTestSystemAgents,
        Map<String, List<IntegrationObject>> testSystemAgentIdToTestObjectsMap,
        String organizationId,
        boolean doNotThrowExceptionsWhenPossible,
        boolean batchMode
    ) {
        Map<String, Set<IFlowRuntimeData>> agentIdToIFlowsChainRuntimeDataMap = cpiTestCaseRunningPreparationService.buildAgentIdToIFlowsChainRuntimeDataMap(
            testObjectIdToTestCaseIdsMap,
            testIntegrationObjectMap,
            organizationId
        );

        for (Agent testSystemAgent : filteredTestSystemAgents) {
            // PRO agents also get the failed-object set, so scenario update failures can be
            // recorded for the runnable check.
            if (Platform.PRO.equals(testSystemAgent.getPlatform())) {
                piTestCaseRunningPreparationService.prepareCommonPiTestingInfrastructure(
                    testCaseRunningContext,
                    intObjectIdsWhichFailedDuringScenariosUpdate,
                    testSystemAgentIdToTestObjectsMap.get(testSystemAgent.getId()),
                    testObjectIdToTestCaseIdsMap,
                    testSystemAgent,
                    doNotThrowExceptionsWhenPossible,
                    batchMode
                );
            }

            if (Platform.CPI.equals(testSystemAgent.getPlatform())) {
                // Agents without chain runtime data get an empty set instead of null.
                cpiTestCaseRunningPreparationService.prepareCommonCpiTestingInfrastructure(
                    testSystemAgentIdToTestObjectsMap.get(testSystemAgent.getId()),
                    agentIdToIFlowsChainRuntimeDataMap.getOrDefault(testSystemAgent.getId(), Collections.emptySet()),
                    testSystemAgent
                );
            }
        }
    }

    /**
     * Collects, per test object, the distinct running modes of its linked test cases, each mode
     * derived from the test case's most suitable comparison settings and the object's test
     * configuration. E.g. o1 linked to a (mode X) and b (mode Y) gives {o1:{X,Y}}; if both give X,
     * the set holds only X.
     */
    private Map<String, Set<TestCaseRunningMode>> buildTestObjectIdToTestCaseRunningModesMap(
        Map<String, List<String>> testObjectIdToTestCaseIdsMap,
        Map<String, IntegrationObject> testIntegrationObjectMap,
        TestCaseRunningContext testCaseRunningContext,
        boolean batchMode
    ) {
        Map<String, Set<TestCaseRunningMode>> testIntegrationObjectIdToSourceOfData = new HashMap<>();
        for (Map.Entry<String, List<String>> testObjectIdToTestCaseIdsMapEntry : testObjectIdToTestCaseIdsMap.entrySet()) {
            String testObjectId = testObjectIdToTestCaseIdsMapEntry.getKey();
            // Ids of objects dropped by the PI or CPI skips are not in the object map and get no
            // entry.
            IntegrationObject testIntegrationObject = testIntegrationObjectMap.get(testObjectId);
            if (testIntegrationObject == null) {
                continue;
            }
            // set keeps the unique running modes of all test cases linked with the test object
            Set<TestCaseRunningMode> testCaseRunningModeItems = testIntegrationObjectIdToSourceOfData.computeIfAbsent(
                testObjectId,
                k -> new HashSet<>()
            );
            for (String testCaseId : testObjectIdToTestCaseIdsMapEntry.getValue()) {
                TestCase testCase = testCaseRunningContext.getTestCaseMap().get(testCaseId);
                ComparisonSettings comparisonSettings = sharedConfigService.getMostSuitableComparisonSettings(
                    testCase.getMessage(),
                    testCase.getPartner(),
                    testCase.getId(),
                    testObjectId,
                    batchMode
                );
                TestCaseRunningMode testCaseRunningMode = TestCaseRunningMode.determineTestCaseRunningMode(
                    comparisonSettings,
                    testIntegrationObject.getTestConfiguration()
                );
                testCaseRunningModeItems.add(testCaseRunningMode);
            }
        }

        return testIntegrationObjectIdToSourceOfData;
    }

    /**
     * Keeps only agents that are neither production nor virtual; production is checked first, so
     * each rejected agent gives exactly one warning.
     */
    private List<Agent> skipAgentsThatCanNotBeUsedAsTestSystems(
        TestCaseRunningContext testCaseRunningContext,
        List<Agent> testSystemAgents
    ) {
        List<Agent> filteredTestSystemAgents = new ArrayList<>();
        for (Agent testSystemAgent : testSystemAgents) {
            if (testSystemAgent.getDeserializedAdditionalData().isProductionSystem()) {
                log.warn("The agent {} is production system.", testSystemAgent.getSystemId());
                testCaseRunningContext.getWarningMessages().add(
                    String.format(
                        "Couldn't run test case on the agent %s, because it's production system",
                        testSystemAgent.getSystemId()
                    )
                );
                continue;
            }
            if (testSystemAgent.isVirtual()) {
                log.warn("The agent {} is virtual system.", testSystemAgent.getSystemId());
                testCaseRunningContext.getWarningMessages().add(
                    String.format(
                        "Couldn't run test case on the agent %s, because it's virtual system",
                        testSystemAgent.getSystemId()
                    )
                );
                continue;
            }
            filteredTestSystemAgents.add(testSystemAgent);
        }
        // With no agent left the run cannot go on, so it throws with all errors and warnings
        // collected so far appended, whatever doNotThrowExceptionsWhenPossible says.
        if (filteredTestSystemAgents.isEmpty()) {
            String message = "No agents passed test systems validation. " +
                "Check that your filter contains correct system ids and (or) your test system agents are licensed.";
            if (CollectionUtils.isNotEmpty(testCaseRunningContext.getErrorMessages())) {
                message += "\n" + StringUtils.join(testCaseRunningContext.getErrorMessages(), "\n");
            }
            if (CollectionUtils.isNotEmpty(testCaseRunningContext.getWarningMessages())) {
                message += "\n" + StringUtils.join(testCaseRunningContext.getWarningMessages(), "\n");
            }
            throw new ApplicationException(message);
        }
        return filteredTestSystemAgents;
    }

    /**
     * Collects sender scenario ids of all objects in the context: the sender iflow id of every
     * CHAIN object, and for objects set to run on a sender scenario the configured id, or else the
     * agent's default splitter scenario id. One object can add both kinds.
     */
    private Set<String> collectSenderScenarioIds(TestCaseRunningContext testCaseRunningContext) {
        Set<String> senderScenarioIds = new HashSet<>();
        testCaseRunningContext.getIntegrationObjectMap().values().forEach(integrationObject -> {
            if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                senderScenarioIds.add(integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow().getId());
            }
            if (integrationObject.getTestConfiguration() != null && integrationObject.getTestConfiguration().isRunOnSenderScenario()) {
                if (integrationObject.getTestConfiguration().getSenderScenarioId() != null) {
                    senderScenarioIds.add(integrationObject.getTestConfiguration().getSenderScenarioId());
                } else if (
                    testCaseRunningContext.getAgentMap().get(integrationObject.getAgentId()).getDeserializedAdditionalData().getDefaultSplitterScenarioId() != null
                ) {
                    senderScenarioIds.add(
                        testCaseRunningContext.getAgentMap().get(integrationObject.getAgentId()).getDeserializedAdditionalData().getDefaultSplitterScenarioId()
                    );
                }
            }
        });

        return senderScenarioIds;
    }

    /**
     * Picks one sender scenario id for an object: the configured id, else the agent's default
     * splitter scenario id when running on a sender scenario is set, else null. A CHAIN object's
     * sender iflow id overrides both, because it is assigned last; e.g. a chain configured with s1
     * and sender iflow f1 returns f1.
     */
    private String getSenderScenarioId(IntegrationObject testIntegrationObject, Agent testSystem) {
        String senderScenarioId = null;
        IntegrationObject.TestConfiguration testConfiguration = testIntegrationObject.getTestConfiguration();
        if (testConfiguration != null && testConfiguration.isRunOnSenderScenario()) {
            if (testConfiguration.getSenderScenarioId() != null) {
                senderScenarioId = testConfiguration.getSenderScenarioId();
            } else {
                if (testSystem.getDeserializedAdditionalData().getDefaultSplitterScenarioId() != null) {
                    senderScenarioId = testSystem.getDeserializedAdditionalData().getDefaultSplitterScenarioId();
                }
            }
        }
        if (testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
            senderScenarioId = testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow().getId();
        }
        return senderScenarioId;
    }

    /**
     * Removes deleted objects from the returned list and, in place, from both id maps. The keys go
     * from the object-to-test-cases map and the ids from every test case's list, so test cases may
     * be left with empty lists. With nothing deleted, the input list is returned as is.
     */
    private List<IntegrationObject> skipDeletedTestIntegrationObjects(
        TestCaseRunningContext testCaseRunningContext,
        List<IntegrationObject> testIntegrationObjects,
        Map<String, List<String>> testCaseIdToTestObjectIdsMap,
        Map<String, List<String>> testObjectIdToTestCaseIdsMap
    ) {
        List<IntegrationObject> deletedTestIntegrationObjects = testIntegrationObjects.stream().filter(IntegrationObject::isDeleted).toList();
        if (deletedTestIntegrationObjects.isEmpty()) {
            return testIntegrationObjects;
        }
        // One warning lists every deleted object as its title followed by its agent system id in
        // parentheses.
        String warningMsg = String.format(
            "Test cases will not be run on the following test objects because these objects are deleted: %s",
            StringUtils.join(
                deletedTestIntegrationObjects.stream()
                    .map(testIntegrationObject -> String.format("%s (%s)", testIntegrationObject.getTitle(), testIntegrationObject.getAgentSystemId()))
                    .toList(),
                ", "
            )
        );
        testCaseRunningContext.getWarningMessages().add(warningMsg);

        log.warn(warningMsg);

        // A set speeds up the removals and the filter below.
        Set<String> deletedTestIntegrationObjectIds = new HashSet<>(Utils.getValuesList(deletedTestIntegrationObjects, AbstractEntity::getId));
        deletedTestIntegrationObjectIds.forEach(testObjectIdToTestCaseIdsMap::remove);
        testCaseIdToTestObjectIdsMap.values().forEach(testObjectIds ->
            testObjectIds.removeAll(deletedTestIntegrationObjectIds)
        );

        return testIntegrationObjects.stream()
            .filter(testIntegrationObject -> !deletedTestIntegrationObjectIds.contains(testIntegrationObject.getId()))
            .toList();
    }

}
