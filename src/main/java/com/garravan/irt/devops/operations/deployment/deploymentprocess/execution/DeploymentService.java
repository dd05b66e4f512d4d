/*
 * Runs a deploy or undeploy operation for a user's selection of tracked objects against the
 * runtimes an agent can reach. executeDeployment resolves dependencies and expands the selection
 * into object-and-runtime targets: children are added for deploy and parents for undeploy. Unless
 * missing dependents may be added, it checks that nothing beyond the selection was pulled in. It
 * then groups the targets by type in a fixed order and, type by type, submits requests in batches
 * and polls each task until it succeeds, fails or times out. Submission goes through
 * processDeploymentWithoutCheckingResult, and polling goes through checkDeploymentResult for
 * IFlows and checkArtifactDeploymentResult for the other types. Counters, progress messages and
 * the edge-runtime artifact id map live on the shared DeploymentProcess, which the enrichment and
 * refresh methods fill before and during polling.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
import com.garravan.integration.cpi.client.CpiImportedArchivesClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationContentWebApiClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.DeployedArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.entity.runtime_artifacts.RuntimeArtifactIdentifier;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiRuntimeArtifactServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan.ChangeType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.TimeFormatter;
import com.garravan.irt.dao.daowrapper.ObjectVersionChangedByGarravanDao;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto.Operation;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentTarget;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.RuntimeArtifactDependencies;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.RuntimeArtifactDependenciesResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static java.util.stream.Collectors.groupingBy;

/**
 * Spring service whose collaborators all arrive through the generated constructor as final fields;
 * it keeps no mutable state of its own, so per-run state lives in DeploymentProcess and in each
 * DeploymentTask.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DeploymentService {

    /**
     * Order of type groups for deploy, used by buildOrderedTrackedObjectsByType; each group is
     * fully finished before the next starts, so IFlows come after every listed dependent type. A
     * target whose type is not listed here is dropped from the run and never counted.
     */
    public static final List<TrackedObjectType> DEPENDENT_OBJECT_TO_DEPLOY_ORDERED = List.of(
        TrackedObjectType.VALUE_MAPPING,
        TrackedObjectType.SCRIPT_COLLECTION,
        TrackedObjectType.CPI_IMPORTED_ARCHIVES,
        TrackedObjectType.CPI_FUNCTION_LIBRARIES,
        TrackedObjectType.CPI_MESSAGE_MAPPING,
        TrackedObjectType.CPI_IFLOW
    );

    /**
     * Exact reverse of the deploy order, so IFlows are stopped and undeployed before the artifact
     * types they depend on, and value mappings go last.
     */
    private static final List<TrackedObjectType> DEPENDENT_OBJECT_TO_UNDEPLOY_ORDERED =
        List.of(
            TrackedObjectType.CPI_IFLOW,
            TrackedObjectType.CPI_MESSAGE_MAPPING,
            TrackedObjectType.CPI_FUNCTION_LIBRARIES,
            TrackedObjectType.CPI_IMPORTED_ARCHIVES,
            TrackedObjectType.SCRIPT_COLLECTION,
            TrackedObjectType.VALUE_MAPPING
        );

    /**
     * Minimum gap between two polling rounds, applied by waitIfNeeds against the time the previous
     * round ended; it is interpreted in DEPLOYMENT_TIME_UNIT.
     */
    private static final long RESULT_CHECK_PERIOD = 10;
    /**
     * Unit that waitIfNeeds uses to convert both the request delay and RESULT_CHECK_PERIOD to
     * seconds; with SECONDS the conversion leaves values unchanged, so 10 stays 10 seconds.
     */
    private static final TimeUnit DEPLOYMENT_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Builds the RequestContext for an agent and runtime location pair; every remote call in this
     * class is made with one of these contexts.
     */
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Persists a DEPLOYED or UNDEPLOYED change record once a task is confirmed to have finished.
     */
    private final ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;
    /**
     * Used to deploy IFlows by name, to read an IFlow's deploy and semantic state, and to read
     * task status for the other artifact types by task id.
     */
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    /**
     * Used only to send undeploy requests, for every artifact type.
     */
    private final IntegrationContentClient integrationContentClient;
    /**
     * Looks up a runtime artifact by name and runtime identifier, both to check existence before
     * submitting and to read status and deployedOn while polling.
     */
    private final CpiRuntimeArtifactServiceFacade cpiRuntimeArtifactServiceFacade;
    private final CpiScriptCollectionClient cpiScriptCollectionClient;
    private final CpiMessageMappingClient cpiMessageMappingClient;
    private final CpiValueMappingClient cpiValueMappingClient;
    /**
     * Lists every runtime artifact on one runtime; used to build and refresh the edge-runtime id
     * map.
     */
    private final IntegrationContentWebApiClient integrationContentWebApiClient;
    private final CpiFunctionLibrariesClient cpiFunctionLibrariesClient;
    private final CpiImportedArchivesClient cpiImportedArchivesClient;
    /**
     * Supplies the parent and child dependency maps that drive target expansion.
     */
    private final RuntimeArtifactDependenciesResolver runtimeArtifactDependenciesResolver;

    /**
     * Executes deployment workflow for a prepared process.
     */
    public void executeDeployment(@Body DeploymentProcess process) {
        // The business data carries batch size, delay, timeout, runtime choice and the flags that
        // steer expansion and validation; it is read once here and reused throughout.
        DeploymentRequestDto requestDto = process.getRequest().getBusinessData();

        log.debug(
            "#executeDeployment: processId={}, operation={}, deployMissingDependentArtifacts={}, trackedObjectsCount={}",
            process.getRequestId(),
            requestDto.getOperation(),
            requestDto.isDeployMissingDependentArtifacts(),
            process.getTrackedObjects().size()
        );

        // When false, the expanded targets must not contain objects outside the selection;
        // validation then throws before any remote request is sent and before the statistics block
        // is reached.
        boolean deployMissingDependentArtifacts = requestDto.isDeployMissingDependentArtifacts();
        List<TrackedObject> selectedTrackedObjects = process.getTrackedObjects();
        // Deploy and undeploy call different resolver methods; the result provides the parent and
        // child maps that prepareDeploymentTargets uses to add dependents.
        RuntimeArtifactDependencies runtimeArtifactDependencies = resolveDependencies(
            requestDto.getOperation(),
            selectedTrackedObjects,
            process.getOrganizationId()
        );

        // Each target pairs one tracked object with one runtime id, so one object can appear
        // several times if it must run on several runtimes.
        List<DeploymentTarget> deploymentTargets = prepareDeploymentTargets(
            process,
            selectedTrackedObjects,
            runtimeArtifactDependencies,
            process.getRequest().getBusinessData(),
            process.getAgent()
        );

        // The comparison is by object id only, so a selected object that was merely added on an
        // extra runtime is not reported as missing.
        if (!deployMissingDependentArtifacts) {
            validateDeploymentDependencies(selectedTrackedObjects, deploymentTargets);
        }

        // Types outside the ordering list are dropped here, so they are neither processed nor
        // included in the total below.
        Map<TrackedObjectType, List<DeploymentTarget>> typeToSortedObjectsByObjectType =
            buildOrderedTrackedObjectsByType(deploymentTargets, process.getRequest().getBusinessData());

        // Enrichment looks only at targets that survived grouping; it also stores the edge
        // runtimes on the process, and those stored runtimes are what later lets
        // refreshNameToRuntimeArtifactId do any work.
        if (shouldEnhanceWithEdgeRuntimeArtifacts(deploymentTargets, process.getAgent())) {
            List<DeploymentTarget> allDeploymentTargets = typeToSortedObjectsByObjectType
                .values()
                .stream()
                .flatMap(Collection::stream)
                .toList();
            enhanceProcessWithEdgeRuntimeArtifacts(process, allDeploymentTargets);
        }

        // Total used as the denominator in every "[n/total]" message; objects skipped inside
        // buildInitialDeploymentTargets were never turned into targets and are not part of this
        // total.
        int totalCountOfObjects = typeToSortedObjectsByObjectType.values().stream().mapToInt(List::size).sum();

        // The finally block guarantees the statistics message is logged even when an exception
        // escapes the loop, for example from a refresh call made between polling rounds.
        try {
            process.logProgress(
                String.format(
                    "Parameters: %n\tbatch size: %d,%n\tdelay between deploy/undeploy requests: %d sec,%n\tobject timeout: %d sec",
                    requestDto.getDeploymentBatchSize(),
                    requestDto.getDeploymentDelayInSeconds(),
                    requestDto.getDeploymentTimeoutInSeconds()
                )
            );

            // A single counter spans all type groups, so object numbers run from 1 to the total
            // across types instead of restarting for each type.
            MutableInt objectCounter = new MutableInt(0);

            // Groups run strictly in map order; the outer while below only exits when this type
            // has nothing queued and nothing in flight, so one type never overlaps with the next.
            for (Map.Entry<TrackedObjectType, List<DeploymentTarget>> trackedObjectsWithRuntime : typeToSortedObjectsByObjectType.entrySet()) {

                Operation operation = requestDto.getOperation();
                // A queue copy is consumed so that polling does not alter the grouped lists; the
                // delay and check timestamps below are reset for every type.
                Queue<DeploymentTarget> deploymentTarget = new LinkedList<>(trackedObjectsWithRuntime.getValue());
                List<DeploymentTask> tasksInProgress = new ArrayList<>();

                // Null timestamps make the first submission and the first polling round of each
                // type start without waiting.
                Date lastDeploymentDate = null;
                Date lastCheckDate = null;

                while (!deploymentTarget.isEmpty() || !tasksInProgress.isEmpty()) {
                    // Fills the batch up to the configured size. For example, with batch size 3
                    // and 5 targets, three are submitted, a polling round runs, and each finished
                    // task frees a slot for the next submission.
                    while (!deploymentTarget.isEmpty() && tasksInProgress.size() < requestDto.getDeploymentBatchSize()) {
                        // The delay separates consecutive submissions and also carries over across
                        // polling rounds within a type, because lastDeploymentDate is only updated
                        // after a successful submission.
                        waitIfNeeds(lastDeploymentDate, requestDto.getDeploymentDelayInSeconds());

                        DeploymentTarget nextDeploymentTargetToProcess = deploymentTarget.poll();
                        if (nextDeploymentTargetToProcess != null) {

                            // After cancellation, remaining queued targets are drained one by one
                            // and counted as skipped without any remote request.
                            if (process.isCancelled()) {
                                process.incSkippedCount();
                                continue;
                            }

                            // The object number is taken only when a task is actually created, so
                            // targets skipped by cancellation do not use up numbers.
                            DeploymentTask deploymentTask = new DeploymentTask(
                                objectCounter.incrementAndGet(),
                                nextDeploymentTargetToProcess,
                                process.getAgent(),
                                operation,
                                requestDto.getDeploymentTimeoutInSeconds(),
                                totalCountOfObjects
                            );

                            // Only a submission that returns normally puts the task into the
                            // polling list and moves the delay reference point; skipped or failed
                            // submissions neither delay the next one nor get polled.
                            try {
                                processDeploymentWithoutCheckingResult(process, deploymentTask);
                                tasksInProgress.add(deploymentTask);
                                lastDeploymentDate = new Date();
                            } catch (RuntimeArtifactAlreadyDeployedException ex) {
                                TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
                                TrackedObjectType trackedObjectType = trackedObject.getObjectType();
                                String artifactLabel = trackedObjectType == CPI_IFLOW ? "IFlow" : trackedObjectType.getTitle();
                                String artifactNameForLog = buildArtifactNameForLog(deploymentTask.getDeploymentTarget());
                                String logMessage = String.format(
                                    "[%d/%d] Skipping %s %s (runtime: %s) from package %s because it is already deployed",
                                    deploymentTask.getObjectNumber(),
                                    deploymentTask.getAllObjectsSize(),
                                    artifactLabel,
                                    artifactNameForLog,
                                    deploymentTask.getObjectRuntime(),
                                    trackedObject.getSwcName()
                                );
                                process.incSkippedCount();
                                process.logProgress(logMessage);
                            } catch (RuntimeArtifactNotDeployedException ex) {
                                log.trace(
                                    "Runtime artifact {} is not deployed, no need to undeploy it",
                                    nextDeploymentTargetToProcess.trackedObject().getName()
                                );
                            } catch (Exception ex) {
                                TrackedObject trackedObject = nextDeploymentTargetToProcess.trackedObject();
                                String artifactLabel = trackedObject.getObjectType() == CPI_IFLOW
                                    ? "IFlow"
                                    : trackedObject.getObjectType().getTitle();
                                String artifactName = buildArtifactNameForLog(nextDeploymentTargetToProcess);
                                String errorMessage = String.format(
                                    "[%d/%d] Couldn't %s %s %s from package %s. "
                                        + "Error: %s. See logs for details",
                                    deploymentTask.getObjectNumber(),
                                    totalCountOfObjects,
                                    operation == Operation.DEPLOY ? "deploy" : "undeploy",
                                    artifactLabel,
                                    artifactName,
                                    trackedObject.getSwcName(),
                                    ExceptionUtils.getMessage(ex)
                                );
                                log.error(errorMessage, ex);
                                process.incFailedCount();
                                process.logProgress(errorMessage);
                            }
                        } else {
                            log.trace("No remaining objects from initial request to process. Process id: {}", process.getRequestId());
                            break;
                        }
                    }

                    // Polling runs at most once per RESULT_CHECK_PERIOD; if the previous round
                    // ended 4 seconds ago, this sleeps about 6 seconds before checking again.
                    waitIfNeeds(lastCheckDate, RESULT_CHECK_PERIOD);

                    ListIterator<DeploymentTask> tasksInProgressIterator = tasksInProgress.listIterator();
                    // The edge id map is rebuilt before each round so that identifier lookups see
                    // artifacts that appeared after submission; this does nothing when no edge
                    // runtimes were recorded.
                    refreshNameToRuntimeArtifactId(process);

                    while (tasksInProgressIterator.hasNext()) {
                        DeploymentTask deploymentTask = tasksInProgressIterator.next();

                        // Cancellation removes in-flight tasks as skipped without further status
                        // checks; requests already sent to the runtime are left as they are.
                        if (process.isCancelled()) {
                            tasksInProgressIterator.remove();
                            process.incSkippedCount();
                            continue;
                        }

                        try {
                            boolean finished;

                            // IFlows are polled through deployed-artifact info by name; every
                            // other type is polled through task status and runtime artifact
                            // lookups.
                            if (CPI_IFLOW.equals(deploymentTask.deploymentTarget.trackedObject().getObjectType())) {
                                finished = checkDeploymentResult(process, deploymentTask);
                            } else {
                                finished = checkArtifactDeploymentResult(process, deploymentTask);
                            }

                            // A false result means the task is still running, so it stays in the
                            // list for the next round.
                            if (finished) {
                                tasksInProgressIterator.remove();
                            }
                        } catch (Exception ex) {
                            TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
                            String artifactLabel = trackedObject.getObjectType() == CPI_IFLOW
                                ? "IFlow"
                                : trackedObject.getObjectType().getTitle();
                            String artifactName = buildArtifactNameForLog(deploymentTask.getDeploymentTarget());
                            String errorMessage = String.format(
                                "[%d/%d] Couldn't check runtime status of %s %s from package %s. "
                                    + "Error: %s. See logs for details",
                                deploymentTask.getObjectNumber(),
                                totalCountOfObjects,
                                artifactLabel,
                                artifactName,
                                trackedObject.getSwcName(),
                                ExceptionUtils.getMessage(ex)
                            );
                            log.error(errorMessage, ex);
                            process.incFailedCount();
                            process.logProgress(errorMessage);
                            tasksInProgressIterator.remove();
                        }
                    }
                    // Taken after the round completes, so the next wait is measured from the end
                    // of this round rather than from its start.
                    lastCheckDate = new Date();
                }
            }
        } finally {
            // Logged once per call, after cancellation or an escaped exception as well; the
            // timeout-elapsed count is listed separately and is not part of the failed count.
            process.logProgress(
                String.format(
                    "%s statistics:%n\tTotal count: %d objects%n\tSuccessfully completed: %d objects%n\tFailed: %d objects%n\tSkipped: %d objects%n\tTimeout elapsed: %d objects",
                    requestDto.getOperation() == Operation.DEPLOY ? "Deployment" : "Undeployment",
                    totalCountOfObjects,
                    process.getSuccessCount(),
                    process.getFailedCount(),
                    process.getSkippedCount(),
                    process.getTimeoutElapsedCount()
                )
            );
        }
    }

    /**
     * Ensures all resolved dependent artifacts are already present in the selected set.
     */
    protected void validateDeploymentDependencies(
        List<TrackedObject> selectedTrackedObjects,
        List<DeploymentTarget> deploymentTargets
    ) {
        // Ids of the objects the user selected; resolved targets are compared against this set.
        Set<String> selectedTrackedObjectIds = selectedTrackedObjects
            .stream()
            .map(AbstractEntity::getId)
            .collect(Collectors.toSet());

        // A LinkedHashSet keeps first-seen order and merges an object that appears on several
        // runtimes into a single "name=..., type=..." entry.
        Set<String> missingSelectedObjects = new LinkedHashSet<>();

        for (DeploymentTarget deploymentTarget : deploymentTargets) {
            TrackedObject resolvedTrackedObject = deploymentTarget.trackedObject();
            if (selectedTrackedObjectIds.contains(resolvedTrackedObject.getId())) {
                continue;
            }

            missingSelectedObjects.add(
                String.format(
                    "name=%s, type=%s",
                    resolvedTrackedObject.getName(),
                    resolvedTrackedObject.getObjectType()
                )
            );
        }

        if (!missingSelectedObjects.isEmpty()) {
            throwValidationError(missingSelectedObjects);
        }
    }

    /**
     * Joins the entries with "; ", producing for example "Missing artifacts: name=A,
     * type=VALUE_MAPPING; name=B, type=SCRIPT_COLLECTION"; the IllegalArgumentException leaves
     * executeDeployment before any counting or progress logging happens.
     */
    void throwValidationError(Set<String> missingSelectedObjects) {
        if (missingSelectedObjects.isEmpty()) {
            return;
        }

        String errorMessage = "Missing artifacts: " + String.join("; ", missingSelectedObjects);

        throw new IllegalArgumentException(errorMessage);
    }

    /**
     * Expands selected objects with dependencies and maps each artifact to concrete runtimes.
     */
    List<DeploymentTarget> prepareDeploymentTargets(DeploymentProcess process,
                                                    List<TrackedObject> selectedTrackedObjects,
                                                    RuntimeArtifactDependencies runtimeArtifactDependencies,
                                                    DeploymentRequestDto deploymentRequestDto,
                                                    Agent agent) {
        // The initial targets pair each selected object with its runtime; the expansion below only
        // adds targets, it never removes them.
        List<DeploymentTarget> deploymentTargets = buildInitialDeploymentTargets(
            process,
            selectedTrackedObjects,
            runtimeArtifactDependencies,
            deploymentRequestDto,
            agent
        );

        // Deploy adds children so that dependents go to the runtimes of the objects that use them.
        if (deploymentRequestDto.getOperation() == Operation.DEPLOY) {
            addChildrenForDeployment(
                deploymentTargets,
                runtimeArtifactDependencies,
                deploymentRequestDto,
                agent
            );
            return deploymentTargets;
        }

        // Undeploy adds parents so that users of an object are removed too; any other operation
        // value returns only the initial targets.
        if (deploymentRequestDto.getOperation() == Operation.UNDEPLOY) {
            addParentsForUndeployment(
                deploymentTargets,
                runtimeArtifactDependencies,
                deploymentRequestDto,
                agent
            );
        }

        return deploymentTargets;
    }

    /**
     * Submits deploy/undeploy request without waiting for final status.
     */
    void processDeploymentWithoutCheckingResult(DeploymentProcess process,
                                                DeploymentTask deploymentTask) {
        // The context points at the target's own runtime, so the same object on two runtimes
        // produces two separate remote calls.
        RequestContext requestContext = requestContextCreationService.createRequestContext(
            deploymentTask.getAgent(),
            deploymentTask.getDeploymentTarget().runtime()
        );

        TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
        String artifactName = trackedObject.getName();

        // The deploy path can throw RuntimeArtifactAlreadyDeployedException from its pre-check,
        // and executeDeployment turns that into a skip.
        if (deploymentTask.getOperation() == Operation.DEPLOY) {
            deployArtifactByType(
                deploymentTask,
                process,
                requestContext
            );
        } else {
            // Undeploy checks existence first; if the artifact is missing, a skip is counted and
            // RuntimeArtifactNotDeployedException ends this submission.
            checkDeployedArtifactPerOperation(
                artifactName,
                deploymentTask,
                process,
                requestContext
            );

            // On a non-default runtime the identifier comes from the edge id map when the name is
            // present there; otherwise it is the archive id stored on the tracked object.
            RuntimeArtifactIdentifier runtimeArtifactIdentifier = RuntimeArtifactIdentifier
                .builder()
                .runtimeArtifactId(
                    resolveRuntimeArtifactIdentifier(
                        process,
                        trackedObject,
                        deploymentTask.getDeploymentTarget().runtime()
                    )
                )
                .technicalName(artifactName)
                .build();

            // No task id is stored for undeploy, so polling judges completion from artifact
            // lookups and not-found responses.
            integrationContentClient.undeployIntegrationRuntimeArtifact(
                requestContext,
                runtimeArtifactIdentifier
            );
        }

        // Set only after the request was accepted; it is the starting point for the timeout check
        // and for the duration shown in success messages.
        deploymentTask.setDeploymentProcessingDate(new Date());

        String artifactLabel = trackedObject.getObjectType() == CPI_IFLOW
            ? "IFlow"
            : trackedObject.getObjectType().getTitle();
        // Produces, for example, "[3/10] IFlow Deploying Flow_1 from package P (runtime: Cloud
        // Integration) ...", where the runtime falls back to that label when the target runtime is
        // blank.
        process.logProgress(
            String.format(
                "[%d/%d] %s %s %s from package %s (runtime: %s) ...",
                deploymentTask.getObjectNumber(),
                deploymentTask.getAllObjectsSize(),
                artifactLabel,
                deploymentTask.getOperation() == Operation.DEPLOY ? "Deploying" : "Undeploying",
                buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                trackedObject.getSwcName(),
                deploymentTask.getObjectRuntime()
            )
        );
    }

    /**
     * Polls deploy/undeploy status for non-IFlow artifact task.
     */
    boolean checkArtifactDeploymentResult(DeploymentProcess process,
                                          DeploymentTask deploymentTask) {
        Agent agent = deploymentTask.getAgent();
        RequestContext requestContext = requestContextCreationService.createRequestContext(
            agent,
            deploymentTask.getDeploymentTarget().runtime()
        );

        TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
        String artifactName = deploymentTask.getDeploymentTarget().trackedObject().getName();
        String artifactLabel = trackedObject.getObjectType() == CPI_IFLOW
            ? "IFlow"
            : trackedObject.getObjectType().getTitle();

        try {
            // For undeploy, an artifact still found with a non-blank id means it is not gone yet,
            // so only the timeout decides whether polling stops; a null or blank-id result falls
            // through to the task status check below.
            if (deploymentTask.getOperation() == Operation.UNDEPLOY) {
                IntegrationContent integrationContent = cpiRuntimeArtifactServiceFacade.getRuntimeArtifact(
                    artifactName,
                    resolveRuntimeArtifactIdentifier(
                        process,
                        trackedObject,
                        deploymentTask.getDeploymentTarget().runtime()
                    ),
                    requestContext
                );
                if (Optional.ofNullable(integrationContent).isPresent() && StringUtils.isNotBlank(integrationContent.getId())) {
                    return checkIfTimeoutElapsed(
                        process,
                        deploymentTask,
                        artifactLabel,
                        buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                        trackedObject.getSwcName(),
                        integrationContent.getStatus(),
                        null
                    );
                }
            }

            // Reads status by the task id that deployArtifactByType stored when the deploy request
            // was submitted.
            String deployStatus = cpiIntegrationFlowClient.checkDeploymentStatus(
                requestContext,
                deploymentTask.getTaskId()
            );

            // DEPLOYING means still running: the method returns false unless the task's timeout
            // has already passed.
            if ("DEPLOYING".equals(deployStatus)) {
                return checkIfTimeoutElapsed(
                    process,
                    deploymentTask,
                    artifactLabel,
                    buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                    trackedObject.getSwcName(),
                    deployStatus,
                    null
                );
            }

            // For deploy, SUCCESS is final only once the runtime reports STARTED; any other
            // runtime status falls through to the timeout check at the end, so polling continues.
            if (deploymentTask.getOperation() == Operation.DEPLOY && "SUCCESS".equals(deployStatus)) {
                IntegrationContent integrationContent = cpiRuntimeArtifactServiceFacade.getRuntimeArtifact(
                    artifactName,
                    resolveRuntimeArtifactIdentifier(
                        process,
                        trackedObject,
                        deploymentTask.getDeploymentTarget().runtime()
                    ),
                    requestContext
                );
                // The runtime's deployedOn timestamp becomes the change time of the DEPLOYED
                // record.
                if (integrationContent.getStatus().equals("STARTED")) {
                    createObjectVersionChangedByGarravan(
                        deploymentTask,
                        addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                        integrationContent.getDeployedOn()
                    );

                    process.incSuccessCount();
                    process.logProgress(
                        String.format(
                            "[%d/%d] %s %s from package %s is deployed and started successfully "
                                + "(runtime: %s). Duration: %s",
                            deploymentTask.getObjectNumber(),
                            deploymentTask.getAllObjectsSize(),
                            artifactLabel,
                            buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                            trackedObject.getSwcName(),
                            deploymentTask.getObjectRuntime(),
                            TimeFormatter.formatTime(deploymentTask.timePassedMillis())
                        )
                    );
                    return true;
                }
            }

            // FAIL ends the task as failed for both operations, and no change record is written.
            if ("FAIL".equals(deployStatus)) {
                process.incFailedCount();
                process.logProgress(
                    String.format(
                        "[%d/%d] Couldn't %s %s %s from package %s (runtime: %s), "
                            + "status is 'FAIL'. Note: The artifact may still appear as 'STARTING' in SAP Integration Suite "
                            + "due to delayed status synchronization. Wait briefly and check the runtime error details in "
                            + "Integration Suite.",
                        deploymentTask.getObjectNumber(),
                        deploymentTask.getAllObjectsSize(),
                        deploymentTask.getOperation() == Operation.DEPLOY ? "deploy and start" : "stop and undeploy",
                        artifactLabel,
                        buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                        trackedObject.getSwcName(),
                        deploymentTask.getObjectRuntime()
                    )
                );
                return true;
            }

            // Every remaining status, such as SUCCESS that is not yet STARTED, keeps the task
            // polling until its timeout; an elapsed timeout ends it under the timeout count rather
            // than the failed count.
            if (!checkIfTimeoutElapsed(
                process,
                deploymentTask,
                artifactLabel,
                buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                trackedObject.getSwcName(),
                deployStatus,
                null
            )) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            // Not-found during undeploy means the artifact is gone, which counts as success; the
            // record uses the submission date because the runtime has no deployedOn to report.
            if (deploymentTask.getOperation() == Operation.UNDEPLOY && isNotFoundError(ex)) {
                createObjectVersionChangedByGarravan(
                    deploymentTask,
                    addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                    deploymentTask.getDeploymentProcessingDate()
                );

                process.incSuccessCount();
                process.logProgress(
                    String.format(
                        "[%d/%d] %s %s from package %s is stopped and undeployed successfully. Duration: %s",
                        deploymentTask.getObjectNumber(),
                        deploymentTask.getAllObjectsSize(),
                        artifactLabel,
                        buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                        trackedObject.getSwcName(),
                        TimeFormatter.formatTime(deploymentTask.timePassedMillis())
                    )
                );
                return true;
            }
            // Not-found during deploy means the artifact is not visible yet, so polling continues
            // under the timeout rule with the status shown as NOT_FOUND.
            if (deploymentTask.getOperation() == Operation.DEPLOY && isNotFoundError(ex)) {
                return checkIfTimeoutElapsed(
                    process,
                    deploymentTask,
                    artifactLabel,
                    buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                    deploymentTask.getDeploymentTarget().trackedObject().getSwcName(),
                    "NOT_FOUND",
                    null
                );
            }
            // Other errors propagate, and executeDeployment counts them as failed status checks.
            throw ex;
        }
    }

    /**
     * Polls deploy/undeploy status for IFlow task.
     */
    boolean checkDeploymentResult(DeploymentProcess process,
                                  DeploymentTask deploymentTask) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(
            deploymentTask.getAgent(),
            deploymentTask.getDeploymentTarget().runtime()
        );
        String iFlowTechnicalName = deploymentTask.getDeploymentTarget().trackedObject().getName();

        try {
            // When the IFlow is absent, this call throws a ClientIntegrationException whose direct
            // cause is a 404, which the catch block below interprets.
            DeployedArtifact deployedArtifactInfo = cpiIntegrationFlowClient.getDeployedArtifactInfo(
                requestContext,
                iFlowTechnicalName
            );


            // Deploy finishes only when the deploy state is DEPLOYED and the semantic state is
            // STARTED or ERROR. In the ERROR case the change record is still written, because the
            // IFlow did reach the runtime, but the object counts as failed.
            if (deploymentTask.getOperation() == Operation.DEPLOY && deployedArtifactInfo.getDeployState().equals("DEPLOYED") ) {
                // Fetched by the deployed artifact's id to obtain the deployedOn timestamp for the
                // change record.
                IntegrationContent integrationContent = cpiRuntimeArtifactServiceFacade.getRuntimeArtifact(iFlowTechnicalName, deployedArtifactInfo.getId(), requestContext);
                if (deployedArtifactInfo.getSemanticState().equals("STARTED")) {
                    createObjectVersionChangedByGarravan(
                        deploymentTask,
                        addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                        integrationContent.getDeployedOn()
                    );
                    process.incSuccessCount();
                    process.logProgress(
                        String.format(
                            "[%d/%d] IFlow %s from package %s is deployed and started successfully "
                                + "(runtime: %s). Duration: %s",
                            deploymentTask.getObjectNumber(),
                            deploymentTask.getAllObjectsSize(),
                            buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                            deploymentTask.getDeploymentTarget().trackedObject().getSwcName(),
                            deploymentTask.getObjectRuntime(),
                            TimeFormatter.formatTime(deploymentTask.timePassedMillis())
                        )
                    );
                    return true;
                } else if (deployedArtifactInfo.getSemanticState().equals("ERROR")) {
                    createObjectVersionChangedByGarravan(
                        deploymentTask,
                        addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                        integrationContent.getDeployedOn()
                    );
                    process.incFailedCount();
                    process.logProgress(
                        String.format(
                            "[%d/%d] Couldn't start IFlow %s from package %s after deployment "
                                + "(runtime: %s). Click on `Error` status on Landscape overview page to see details "
                                + "or check object on target system",
                            deploymentTask.getObjectNumber(),
                            deploymentTask.getAllObjectsSize(),
                            buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                            deploymentTask.getDeploymentTarget().trackedObject().getSwcName(),
                            deploymentTask.getObjectRuntime()
                        )
                    );
                    return true;
                }
            }

            // Any other combination, such as a state still in progress or any state seen during
            // undeploy, keeps polling; both states are included in the timeout message.
            if (!checkIfTimeoutElapsed(
                process,
                deploymentTask,
                "IFlow",
                buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                deploymentTask.getDeploymentTarget().trackedObject().getSwcName(),
                deployedArtifactInfo.getDeployState(),
                deployedArtifactInfo.getSemanticState()
            )) {
                return false;
            }
            return true;
        } catch (ClientIntegrationException ex) {
            // Only the direct cause is inspected here, unlike isNotFoundError, which walks the
            // whole cause chain; exceptions of other types bypass this block entirely.
            if (deploymentTask.getOperation() == Operation.UNDEPLOY && ex.getCause() instanceof HttpClientErrorException.NotFound) {
                createObjectVersionChangedByGarravan(
                    deploymentTask,
                    addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                    deploymentTask.getDeploymentProcessingDate()
                );

                process.incSuccessCount();
                process.logProgress(
                    String.format(
                        "[%d/%d] IFlow %s from package %s is stopped and undeployed successfully. Duration: %s",
                        deploymentTask.getObjectNumber(),
                        deploymentTask.getAllObjectsSize(),
                        buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                        deploymentTask.getDeploymentTarget().trackedObject().getSwcName(),
                        TimeFormatter.formatTime(deploymentTask.timePassedMillis())
                    )
                );
                return true;
            } else if (deploymentTask.getOperation() == Operation.DEPLOY && ex.getCause() instanceof HttpClientErrorException.NotFound) {
                return checkIfTimeoutElapsed(
                    process,
                    deploymentTask,
                    "IFlow",
                    buildArtifactNameForLog(deploymentTask.getDeploymentTarget()),
                    deploymentTask.getDeploymentTarget().trackedObject().getSwcName(),
                    "NOT_FOUND",
                    null
                );
            }
            throw ex;
        }
    }

    /**
     * Builds initial deployment targets before dependency expansion.
     */
    List<DeploymentTarget> buildInitialDeploymentTargets(DeploymentProcess process,
                                                        List<TrackedObject> selectedTrackedObjects,
                                                        RuntimeArtifactDependencies runtimeArtifactDependencies,
                                                        DeploymentRequestDto deploymentRequestDto,
                                                        Agent agent) {
        // IFlows are never redistributed: each one goes to the runtime stored in its own data, or
        // to the agent default.
        List<TrackedObject> iFlowTrackedObjects = selectedTrackedObjects
            .stream()
            .filter(trackedObject -> trackedObject.getObjectType().equals(TrackedObjectType.CPI_IFLOW))
            .toList();

        // Runtime ids of the edge cells configured on the agent; a runtime taken from a parent
        // IFlow is accepted only if it appears here or is the default.
        Set<String> edgeRuntimeLocationIds = agent
            .getDeserializedAdditionalData()
            .getEdgeIntegrationCellSettings()
            .stream()
            .map(Agent.EdgeIntegrationCellSettings::getRuntimeLocationId)
            .collect(Collectors.toSet());

        List<DeploymentTarget> iFlowDeploymentTargets = iFlowTrackedObjects
            .stream()
            .map(
                trackedObject -> new DeploymentTarget(
                    trackedObject,
                    resolveRuntimeLocationIdOrDefault(
                        trackedObject.getDeserializedAdditionalData().getRuntimeLocationId(),
                        agent
                    )
                )
            )
            .toList();

        // The user-chosen runtime resolves the same way, so a blank or default-like value becomes
        // the agent's default runtime id.
        String userRuntimeLocationId = resolveRuntimeLocationIdOrDefault(
            deploymentRequestDto.getRuntimeLocationId(),
            agent
        );

        // Undeploy places every non-IFlow on the user runtime and every IFlow on its own runtime,
        // without deduplication or skipping; IFlows come last.
        if (deploymentRequestDto.getOperation() == Operation.UNDEPLOY) {
            List<DeploymentTarget> undeployTargets = new ArrayList<>(
                selectedTrackedObjects
                    .stream()
                    .filter(trackedObject -> !trackedObject.getObjectType().equals(TrackedObjectType.CPI_IFLOW))
                    .map(trackedObject -> new DeploymentTarget(trackedObject, userRuntimeLocationId))
                    .toList()
            );
            undeployTargets.addAll(iFlowDeploymentTargets);
            return undeployTargets;
        }

        // Deploy can put one non-IFlow on several runtimes, and the keys prevent the same object
        // and runtime pair from being added twice.
        List<DeploymentTarget> deploymentTargets = new ArrayList<>();
        Set<String> existingKeys = new HashSet<>();

        for (TrackedObject selectedTrackedObject : selectedTrackedObjects) {
            if (selectedTrackedObject.getObjectType().equals(TrackedObjectType.CPI_IFLOW)) {
                continue;
            }

            Set<String> runtimeLocationIds = new LinkedHashSet<>();

            // The chosen runtime is added for every agent that is not of the integration-suite
            // kind, and for integration-suite agents only when the request flag is set.
            if (shouldDeployNonIflowToChosenRuntime(deploymentRequestDto, agent)) {
                runtimeLocationIds.add(userRuntimeLocationId);
            }

            // Each parent IFlow contributes its own runtime. For example, an object used by IFlows
            // on a configured edge runtime and on the default runtime gets both, plus the chosen
            // runtime when allowed.
            Set<TrackedObject> parentIFlows = runtimeArtifactDependencies.parentsByTrackedObjectId().get(selectedTrackedObject.getId());
            if (parentIFlows != null) {
                for (TrackedObject parentTrackedObject : parentIFlows) {
                    String runtimeFromIFlow = resolveRuntimeLocationIdOrDefault(
                        parentTrackedObject.getDeserializedAdditionalData().getRuntimeLocationId(),
                        agent
                    );

                    // resolveRuntimeLocationIdOrDefault returns the agent default for default-like
                    // values, so null appears here only when the agent has no default runtime id.
                    if (runtimeFromIFlow == null) {
                        continue;
                    }

                    boolean isDefaultRuntime = runtimeFromIFlow.equals(agent.getDefaultRuntimeLocationId());
                    boolean isEdgeRuntime = edgeRuntimeLocationIds.contains(runtimeFromIFlow);

                    // A parent runtime that is neither the default nor a configured edge runtime
                    // is ignored for this object.
                    if (!isDefaultRuntime && !isEdgeRuntime) {
                        continue;
                    }

                    runtimeLocationIds.add(runtimeFromIFlow);
                }
            }

            // With no runtime left, the object is counted and logged as skipped at preparation
            // time; it never becomes a target, so it is not part of the total.
            if (runtimeLocationIds.isEmpty()) {
                String skipMessage = String.format(
                    "Skipping %s %s from package %s: no runtime resolved from parent IFlows",
                    selectedTrackedObject.getObjectType().getTitle(),
                    selectedTrackedObject.getName(),
                    selectedTrackedObject.getSwcName()
                );
                log.warn(skipMessage);
                process.incSkippedCount();
                process.logProgress(skipMessage);
                continue;
            }

            for (String runtimeLocationId : runtimeLocationIds) {
                String key = buildDeploymentTargetKey(selectedTrackedObject.getId(), runtimeLocationId);
                if (existingKeys.add(key)) {
                    deploymentTargets.add(new DeploymentTarget(selectedTrackedObject, runtimeLocationId));
                }
            }
        }

        // IFlows are appended after the non-IFlows, and grouping later keeps this relative order
        // within each type.
        deploymentTargets.addAll(iFlowDeploymentTargets);
        return deploymentTargets;
    }

    private RuntimeArtifactDependencies resolveDependencies(Operation operation,
                                                            List<TrackedObject> selectedTrackedObjects,
                                                            String organizationId) {
        // Any operation other than DEPLOY uses the undeploy preparation.
        if (operation == Operation.DEPLOY) {
            return runtimeArtifactDependenciesResolver
                .prepareForDeploy(selectedTrackedObjects, organizationId);
        }
        return runtimeArtifactDependenciesResolver
            .prepareForUndeploy(selectedTrackedObjects, organizationId);
    }

    private void addChildrenForDeployment(List<DeploymentTarget> deploymentTargets,
                                          RuntimeArtifactDependencies dependencies,
                                          DeploymentRequestDto deploymentRequestDto,
                                          Agent agent) {
        // Seeding the keys from existing targets stops a selected object from being added again on
        // the same runtime.
        Set<String> existingKeys = deploymentTargets
            .stream()
            .map(target -> buildDeploymentTargetKey(target.trackedObject().getId(), target.runtime()))
            .collect(Collectors.toSet());

        String userRuntime = resolveRuntimeLocationIdOrDefault(
            deploymentRequestDto.getRuntimeLocationId(),
            agent
        );

        List<DeploymentTarget> newTargets = new ArrayList<>();

        // Only the entries of the original targets are looked up; children added here are appended
        // afterwards and their own children are not looked up again.
        for (DeploymentTarget deploymentTarget : deploymentTargets) {
            Set<TrackedObject> children = dependencies
                .allChildrenByTrackedObjectId()
                .get(deploymentTarget.trackedObject().getId());

            if (CollectionUtils.isEmpty(children)) {
                continue;
            }

            // A child goes to its parent's runtime, plus the chosen runtime when that is allowed
            // and not blank. For an integration-suite agent without the flag, a script collection
            // under an IFlow on edge-1 goes to edge-1 only.
            for (TrackedObject childTrackedObject : children) {
                Set<String> runtimes = new LinkedHashSet<>();
                runtimes.add(deploymentTarget.runtime());

                if (shouldDeployNonIflowToChosenRuntime(deploymentRequestDto, agent)
                    && StringUtils.isNotBlank(userRuntime)) {
                    runtimes.add(userRuntime);
                }

                for (String runtime : runtimes) {
                    String key = buildDeploymentTargetKey(childTrackedObject.getId(), runtime);
                    if (existingKeys.add(key)) {
                        newTargets.add(new DeploymentTarget(childTrackedObject, runtime));
                    }
                }
            }
        }

        deploymentTargets.addAll(newTargets);
    }

    private void addParentsForUndeployment(List<DeploymentTarget> deploymentTargets,
                                           RuntimeArtifactDependencies dependencies,
                                           DeploymentRequestDto deploymentRequestDto,
                                           Agent agent) {
        Set<String> existingKeys = deploymentTargets
            .stream()
            .map(target -> buildDeploymentTargetKey(target.trackedObject().getId(), target.runtime()))
            .collect(Collectors.toSet());

        List<DeploymentTarget> newTargets = new ArrayList<>();

        // Only the parents of the original targets are considered; parents added here are not
        // expanded further.
        for (DeploymentTarget deploymentTarget : deploymentTargets) {
            Set<TrackedObject> parents = dependencies
                .parentsByTrackedObjectId()
                .get(deploymentTarget.trackedObject().getId());

            if (CollectionUtils.isEmpty(parents)) {
                continue;
            }

            for (TrackedObject parentTrackedObject : parents) {
                String runtime;
                // IFlow parents are undeployed from their own runtime, and other parent types from
                // the user-chosen runtime.
                if (TrackedObjectType.CPI_IFLOW.equals(parentTrackedObject.getObjectType())) {
                    runtime = resolveRuntimeLocationIdOrDefault(
                        parentTrackedObject.getDeserializedAdditionalData().getRuntimeLocationId(),
                        agent
                    );
                } else {
                    runtime = resolveRuntimeLocationIdOrDefault(deploymentRequestDto.getRuntimeLocationId(), agent);
                }
                String key = buildDeploymentTargetKey(parentTrackedObject.getId(), runtime);
                if (existingKeys.add(key)) {
                    newTargets.add(new DeploymentTarget(parentTrackedObject, runtime));
                }
            }
        }

        deploymentTargets.addAll(newTargets);
    }

    /**
     * Orders tracked objects by type according to resolved deploy/undeploy order.
     */
    private Map<TrackedObjectType, List<DeploymentTarget>> buildOrderedTrackedObjectsByType(
        List<DeploymentTarget> deploymentTargets,
        DeploymentRequestDto deploymentRequestDto
    ) {
        // LinkedHashMap keeps insertion order, which is the processing order that
        // executeDeployment iterates.
        Map<TrackedObjectType, List<DeploymentTarget>> orderedObjectsByType = new LinkedHashMap<>();

        log.debug("#buildOrderedTrackedObjectsByType: operation={}, deployMissingDependentArtifacts={}",
                  deploymentRequestDto.getOperation(),
                  deploymentRequestDto.isDeployMissingDependentArtifacts());

        // groupingBy keeps the encounter order within each type's list, so targets run in the
        // order they were prepared.
        Map<TrackedObjectType,List<DeploymentTarget>> objectsGroupedByType = deploymentTargets
                .stream()
                .collect(groupingBy(deploymentTarget -> deploymentTarget.trackedObject().getObjectType()));

        List<TrackedObjectType> processingOrder =
            deploymentRequestDto.getOperation() == Operation.DEPLOY
                ? DEPENDENT_OBJECT_TO_DEPLOY_ORDERED
                : DEPENDENT_OBJECT_TO_UNDEPLOY_ORDERED;

        for (TrackedObjectType trackedObjectType : processingOrder) {
            List<DeploymentTarget> deploymentTargetPerType = objectsGroupedByType.get(trackedObjectType);
            // Types without targets are left out of the map, so the loop in executeDeployment
            // never sees an empty group.
            if (CollectionUtils.isNotEmpty(deploymentTargetPerType)) {
                orderedObjectsByType.put(trackedObjectType, deploymentTargetPerType);

                log.debug("#buildOrderedTrackedObjectsByType: addedTypeGroup, type={}, deploymentTargetPerTypeCount={}",
                          trackedObjectType,
                          deploymentTargetPerType.size());
            }
        }

        return orderedObjectsByType;
    }

    /**
     * Starts deployment of a concrete artifact according to its type.
     */
    private void deployArtifactByType(DeploymentTask deploymentTask,
                                      DeploymentProcess process,
                                      RequestContext requestContext) {
        TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
        TrackedObjectType trackedObjectType = trackedObject.getObjectType();
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        String artifactExternalId = trackedObject.getExternalId();
        String artifactName = trackedObject.getName();
        String packageExternalId = additionalData.getPackageExternalId();

        // IFlows are deployed by name with no existence pre-check and no task id; their polling
        // relies on the IFlow name alone.
        if (trackedObjectType == CPI_IFLOW) {
            cpiIntegrationFlowClient.deployIFlowViaPublicApi(requestContext, artifactName);
            return;
        }

        // Unless the request forces dependents, an artifact already present causes
        // RuntimeArtifactAlreadyDeployedException, while a not-found result lets the deploy
        // continue.
        if (!process.getRequest().getBusinessData().isProcessDependentArtifactsForcibly()) {
            checkDeployedArtifactPerOperation(
                artifactName,
                deploymentTask,
                process,
                requestContext
            );
        }

        String taskId = deployArtifact(
            requestContext,
            artifactExternalId,
            artifactName,
            packageExternalId,
            trackedObjectType
        );

        // The stored task id is what checkArtifactDeploymentResult passes to
        // checkDeploymentStatus.
        deploymentTask.setTaskId(taskId);
    }

    /**
     * Triggers deployment request for a concrete artifact type.
     */
    private String deployArtifact(
        RequestContext requestContext,
        String artifactExternalId,
        String artifactName,
        String packageExternalId,
        TrackedObjectType trackedObjectType
    ) {
        String taskId;

        // Each client returns a task id. Message mappings and value mappings are deployed without
        // the artifact name, while the other types pass it.
        switch (trackedObjectType) {
            case SCRIPT_COLLECTION:
                taskId = cpiScriptCollectionClient.deployScriptCollection(requestContext, packageExternalId, artifactExternalId, artifactName);
                break;
            case CPI_MESSAGE_MAPPING:
                taskId = cpiMessageMappingClient.deployMessageMapping(requestContext, packageExternalId, artifactExternalId);
                break;
            case VALUE_MAPPING:
                taskId = cpiValueMappingClient.deployValueMapping(requestContext, packageExternalId, artifactExternalId);
                break;
            case CPI_FUNCTION_LIBRARIES:
                taskId = cpiFunctionLibrariesClient.deployFunctionLibraries(requestContext, packageExternalId, artifactExternalId, artifactName);
                break;
            case CPI_IMPORTED_ARCHIVES:
                taskId = cpiImportedArchivesClient.deployImportedArchives(requestContext, packageExternalId, artifactExternalId, artifactName);
                break;
            // IFlows are handled before this method is called, so this branch is reached only by
            // types outside the five listed here.
            default:
                throw new UnsupportedOperationException("Unsupported artifact type for deployment: " + trackedObjectType);
        }

        return taskId;
    }

    /**
     * A null timestamp means nothing has happened yet in this type group, so there is no wait.
     */
    private void waitIfNeeds(Date lastActionDate, long delay) {
        if (lastActionDate == null) {
            return;
        }

        Date currentDate = new Date();
        // For example, with the last action at 12:00:00 and a delay of 5, the next allowed time is
        // 12:00:05; if it is now 12:00:02, the thread sleeps 3000 ms. The delay is cast to int
        // seconds.
        Date nextPossibleActionDate = DateUtils.addSeconds(lastActionDate, (int) DEPLOYMENT_TIME_UNIT.toSeconds(delay));
        if (nextPossibleActionDate.after(currentDate)) {
            long millisToWait = nextPossibleActionDate.getTime() - currentDate.getTime();
            try {
                Thread.sleep(millisToWait);
            } catch (InterruptedException ex) {
                // Restoring the interrupt flag ends this wait early; a later Thread.sleep call
                // with the flag still set throws at once, so later waits are cut short as well.
                Thread.currentThread().interrupt();
                log.warn("Waiting was interrupted", ex);
            }
        }
    }

    /**
     * The change type follows the task's operation. executedOn is the runtime deployedOn for
     * deploys and the submission date for undeploys confirmed by not-found.
     */
    private void createObjectVersionChangedByGarravan(DeploymentTask deploymentTask, String executedBy, Date executedOn) {
        TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan;
        if (deploymentTask.getOperation() == Operation.DEPLOY) {
            objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
                trackedObject.getOrganizationId(),
                trackedObject.getAgentId(),
                ChangeType.DEPLOYED,
                trackedObject.getObjectType(),
                trackedObject.getName(),
                executedOn,
                executedBy
            );
        } else {
            objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
                trackedObject.getOrganizationId(),
                trackedObject.getAgentId(),
                ChangeType.UNDEPLOYED,
                trackedObject.getObjectType(),
                trackedObject.getName(),
                executedOn,
                executedBy
            );
        }
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan);
    }

    /**
     * A lookup that succeeds means the artifact exists: deploy throws
     * RuntimeArtifactAlreadyDeployedException, while undeploy returns so the request can be sent.
     * A not-found lookup logs and continues for deploy, and for undeploy counts a skip and throws
     * RuntimeArtifactNotDeployedException; other errors are rethrown. The operation is read from
     * the request, which matches the task's operation.
     */
    private void checkDeployedArtifactPerOperation(
        String artifactName,
        DeploymentTask deploymentTask,
        DeploymentProcess process,
        RequestContext requestContext
    ) {
        TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
        TrackedObjectType trackedObjectType = trackedObject.getObjectType();
        try {
            checkRuntimeArtifactPerType(artifactName, deploymentTask, process, requestContext);
            if (process.getRequest().getBusinessData().getOperation().equals(Operation.DEPLOY)) {
                throw new RuntimeArtifactAlreadyDeployedException(
                    String.format(
                        "Tracked object %s is already deployed",
                        trackedObject.getName()
                    )
                );
            }
        } catch (ClientIntegrationException | ApplicationException ex) {
            if (process.getRequest().getBusinessData().getOperation().equals(Operation.UNDEPLOY)) {
                if (isNotFoundError(ex)) {
                    String artifactLabel = trackedObjectType == CPI_IFLOW ? "IFlow" : trackedObjectType.getTitle();
                    String artifactNameForLog = buildArtifactNameForLog(deploymentTask.getDeploymentTarget());
                    String logMessage = String.format(
                        "[%d/%d] Skipping %s %s from package %s because it is not deployed",
                        deploymentTask.getObjectNumber(),
                        deploymentTask.getAllObjectsSize(),
                        artifactLabel,
                        artifactNameForLog,
                        trackedObject.getSwcName()
                    );
                    process.incSkippedCount();
                    process.logProgress(logMessage);
                    throw new RuntimeArtifactNotDeployedException();
                }
                throw ex;
            }
            if (!isNotFoundError(ex)) {
                throw ex;
            }
            log.debug(
                "Runtime artifact {} not found during deploy check; continuing deployment flow",
                trackedObject.getName()
            );
        }
    }

    /**
     * The results are discarded; only whether the lookup throws matters to the caller.
     */
    private void checkRuntimeArtifactPerType(
        String artifactName,
        DeploymentTask deploymentTask,
        DeploymentProcess process,
        RequestContext requestContext
    ) {
        TrackedObject trackedObject = deploymentTask.getDeploymentTarget().trackedObject();
        TrackedObjectType trackedObjectType = trackedObject.getObjectType();
        if (trackedObjectType == CPI_IFLOW) {
            cpiIntegrationFlowClient.getDeployedArtifactInfo(requestContext, artifactName);
        } else {
            cpiRuntimeArtifactServiceFacade.getRuntimeArtifact(
                artifactName,
                resolveRuntimeArtifactIdentifier(
                    process,
                    trackedObject,
                    deploymentTask.getDeploymentTarget().runtime()
                ),
                requestContext
            );
        }
    }

    private void refreshNameToRuntimeArtifactId(DeploymentProcess process) {
        log.debug("refreshNameToRuntimeArtifactId: edgeRuntimes={}", process.getEdgeRuntimes());
        if (CollectionUtils.isEmpty(process.getEdgeRuntimes())) {
            return;
        }
        // Rebuilds the whole map from artifacts in STARTED, STARTING or ERROR state, skipping null
        // lists, so artifacts that stopped or disappeared drop out and their identifier falls back
        // to the archive id. A duplicate id keeps the first value.
        Map<String, String> refreshedNameToRuntimeArtifactId = process.getEdgeRuntimes().stream()
            .map(runtimeLocationId -> requestContextCreationService.createRequestContext(process.getAgent(), runtimeLocationId))
            .map(integrationContentWebApiClient::getAllIntegrationRuntimeArtifacts)
            .filter(Objects::nonNull)
            .flatMap(Collection::stream)
            .filter(this::isRelevantRuntimeState)
            .collect(Collectors.toMap(IntegrationContent::getId, IntegrationContent::getExternalId, (first, second) -> first));
        // Replaces the map set by enhanceProcessWithEdgeRuntimeArtifacts, which had kept every
        // artifact not in STOPPING state.
        process.setNameToEdgeRuntimeArtifactId(refreshedNameToRuntimeArtifactId);
        log.debug("refresh completed: refreshedNameToRuntimeArtifactId size={}", refreshedNameToRuntimeArtifactId.size());
    }

    /**
     * For name "Flow_1" and displayed name "My Flow" this returns "Flow_1 (My Flow)"; equal names
     * return just "Flow_1", and a null displayed name gives "Flow_1 (null)".
     */
    private String buildArtifactNameForLog(DeploymentTarget deploymentTarget) {
        if (StringUtils.equals(deploymentTarget.trackedObject().getName(), deploymentTarget.trackedObject().getDisplayedName())) {
            return deploymentTarget.trackedObject().getName();
        }
        return String.format(
            "%s (%s)",
            deploymentTarget.trackedObject().getName(),
            deploymentTarget.trackedObject().getDisplayedName()
        );
    }

    /**
     * Appends a fixed tool suffix after a space to the user's technical id; a null id is rendered
     * as the text "null" by String.format.
     */
    private String addFromGarravanToolPostfix(String userTechnicalName) {
        return String.format("%s %s", userTechnicalName, "from Acme Tool");
    }

    /**
     * Walks the whole cause chain. A 404 client error counts as not found, and so does a server
     * error whose body contains "ArtifactDetailAccessFailed", so both lead to the same skip,
     * success or keep-polling decisions.
     */
    private boolean isNotFoundError(Exception exception) {
        Throwable currentThrowable = exception;
        while (currentThrowable != null) {
            if (currentThrowable instanceof HttpClientErrorException.NotFound) {
                return true;
            }
            if (currentThrowable instanceof HttpServerErrorException httpServerErrorException) {
                String responseBody = httpServerErrorException.getResponseBodyAsString();
                log.debug("responseBody={}", responseBody);
                if (responseBody.contains("ArtifactDetailAccessFailed")) {
                    return true;
                }
            }
            currentThrowable = currentThrowable.getCause();
        }
        return false;
    }


    private void enhanceProcessWithEdgeRuntimeArtifacts(
            DeploymentProcess process,
            List<DeploymentTarget> deploymentTargets
    ) {
        log.debug("enhanceProcessWithEdgeRuntimeArtifacts: start, deploymentTargetsCount={}", deploymentTargets.size());

        Agent agent = process.getAgent();

        // Collects the non-default runtimes across all targets; duplicates collapse because the
        // result is a set.
        Set<String> edgeRuntimes = deploymentTargets
                .stream()
                .map(DeploymentTarget::runtime)
                .filter(runtime -> isNonDefaultRuntimeLocationId(runtime, process.getAgent()))
                .collect(Collectors.toSet());

        // Without edge runtimes, the process keeps no edge runtime set, so later refreshes return
        // immediately and identifiers always come from archive ids.
        if (CollectionUtils.isEmpty(edgeRuntimes)) {
            log.debug("No edge runtimes detected, skipping edge runtime artifact enrichment");
            return;
        }

        // Keys are IntegrationContent ids and values external ids.
        // resolveRuntimeArtifactIdentifier looks this map up by tracked object name, so it only
        // hits when the runtime reports the name as its id. A duplicate id keeps the first value
        // found.
        Map<String, String> nameToEdgeRuntimeArtifactId = edgeRuntimes
                .stream()
                .map(runtimeLocationId -> requestContextCreationService.createRequestContext(agent, runtimeLocationId))
                .map(integrationContentWebApiClient::getAllIntegrationRuntimeArtifacts)
                .flatMap(Collection::stream)
                .filter(this::isNotStopping)
                .collect(Collectors.toMap(IntegrationContent::getId, IntegrationContent::getExternalId, (first, second) -> first));

        // Both values are stored on the process: the map serves identifier lookups, and the
        // runtime set drives each refreshNameToRuntimeArtifactId call.
        process.setNameToEdgeRuntimeArtifactId(nameToEdgeRuntimeArtifactId);
        process.setEdgeRuntimes(edgeRuntimes);
        log.debug(
                "enhanceProcessWithEdgeRuntimeArtifacts: completed, edgeRuntimes={}, artifactsMapped={}",
                edgeRuntimes,
                nameToEdgeRuntimeArtifactId.size()
        );
    }

    /**
     * Blank values and the fixed default spellings, compared case-insensitively, count as default.
     * Anything else is non-default unless it equals the agent's default id exactly, so "DEFAULT"
     * returns false and "edge-1" with agent default "cf" returns true.
     */
    private boolean isNonDefaultRuntimeLocationId(String runtimeLocationId, Agent agent) {
        if (
                StringUtils.isBlank(runtimeLocationId) ||
                        runtimeLocationId.equalsIgnoreCase("Cloud Integration") ||
                        runtimeLocationId.equalsIgnoreCase("cloud-integration") ||
                        runtimeLocationId.equalsIgnoreCase("cloudintegration") ||
                        runtimeLocationId.equalsIgnoreCase("default")
        ) {
            return false;
        }

        String agentDefaultRuntimeLocationId = agent.getDefaultRuntimeLocationId();
        return !Objects.equals(runtimeLocationId, agentDefaultRuntimeLocationId);
    }

    /**
     * True for every agent that is not of the integration-suite kind; for an integration-suite
     * agent only when the request asks to place non-IFlows on the chosen runtime.
     */
    private boolean shouldDeployNonIflowToChosenRuntime(DeploymentRequestDto deploymentRequestDto, Agent agent) {
        return !agent.isIntegrationSuite() || deploymentRequestDto.isDeployNonIflowToChosenRuntime();
    }

    /**
     * A null input returns the agent default, "edge-1" returns "edge-1", and "Cloud Integration"
     * returns the agent default.
     */
    private String resolveRuntimeLocationIdOrDefault(String runtimeLocationId, Agent agent) {
        return isNonDefaultRuntimeLocationId(runtimeLocationId, agent)
                ? runtimeLocationId
                : agent.getDefaultRuntimeLocationId();
    }

    private String resolveRuntimeArtifactIdentifier(
            DeploymentProcess process,
            TrackedObject trackedObject,
            String runtime
    ) {
        // Default runtimes always use the archive id; on an edge runtime the map is tried first
        // and a blank entry falls back to the archive id as well.
        if (isNonDefaultRuntimeLocationId(runtime, process.getAgent())) {
            String runtimeArtifactId = process.getNameToEdgeRuntimeArtifactId().get(trackedObject.getName());
            if (StringUtils.isNotBlank(runtimeArtifactId)) {
                return runtimeArtifactId;
            }
        }

        return trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId();
    }

    /**
     * Case-insensitive match against three states; a null status is not relevant and is left out
     * of the refreshed map.
     */
    private boolean isRelevantRuntimeState(IntegrationContent integrationContent) {
        String runtimeStatus = integrationContent.getStatus();
        return "STARTED".equalsIgnoreCase(runtimeStatus)
                || "STARTING".equalsIgnoreCase(runtimeStatus)
                || "ERROR".equalsIgnoreCase(runtimeStatus);
    }

    /**
     * A null status is kept, because only an explicit STOPPING status is excluded.
     */
    private boolean isNotStopping(IntegrationContent integrationContent) {
        return !"STOPPING".equalsIgnoreCase(integrationContent.getStatus());
    }

    /**
     * Produces "id:runtime", such as "42:edge-1"; a null runtime becomes "42:null", so keys stay
     * distinct per runtime.
     */
    private String buildDeploymentTargetKey(String trackedObjectId, String runtimeLocationId) {
        return trackedObjectId + ":" + runtimeLocationId;
    }


    /**
     * Returns true once the task's timeout has passed, after counting it as timed out and logging
     * a message; otherwise it returns false with no side effects. The runtime status is only
     * included in the message when it is not blank, which is how IFlows show their semantic state.
     */
    private boolean checkIfTimeoutElapsed(
            DeploymentProcess deploymentProcess,
            DeploymentTask deploymentTask,
            String artifactLabel,
            String artifactNameForLog,
            String packageName,
            String deployStatus,
            String runtimeStatus
    ) {
        if (deploymentTask.timeoutElapsed()) {
            deploymentProcess.incTimeoutElapsedCount();
            String statusPart;
            if (StringUtils.isNotBlank(runtimeStatus)) {
                statusPart = String.format("Current deploy status: %s, current runtime status: %s", deployStatus, runtimeStatus);
            } else {
                statusPart = String.format("Current deploy status: %s", deployStatus);
            }

            deploymentProcess.logProgress(
                    String.format(
                            "[%d/%d] Couldn't %s %s %s from package %s within specified timeout %s sec. %s",
                            deploymentTask.getObjectNumber(),
                            deploymentTask.getAllObjectsSize(),
                            deploymentTask.getOperation() == Operation.DEPLOY ? "deploy and start" : "stop and undeploy",
                            artifactLabel,
                            artifactNameForLog,
                            packageName,
                            deploymentTask.getDeploymentTimeoutInSeconds(),
                            statusPart
                    )
            );
            return true;
        }
        return false;
    }

    private boolean shouldEnhanceWithEdgeRuntimeArtifacts(List<DeploymentTarget> deploymentTargets, Agent agent) {
        return deploymentTargets.stream().anyMatch(deploymentTarget -> isNonDefaultRuntimeLocationId(deploymentTarget.runtime(), agent));
    }

    /**
     * One submitted request for one object on one runtime: its identity is fixed at creation, and
     * its processing date and task id are filled in after submission.
     */
    @Getter
    @RequiredArgsConstructor
    static class DeploymentTask {

        /**
         * One-based position of this object across the whole run, shown as the n in "[n/total]".
         */
        private final int objectNumber;
        private final DeploymentTarget deploymentTarget;
        private final Agent agent;
        private final Operation operation;
        /**
         * Allowed time in seconds, measured from deploymentProcessingDate.
         */
        private final int deploymentTimeoutInSeconds;
        private final int allObjectsSize;

        /**
         * Set by processDeploymentWithoutCheckingResult once the request is accepted;
         * timeoutElapsed fails without it.
         */
        @Setter
        private Date deploymentProcessingDate;
        /**
         * Filled only for non-IFlow deploys; IFlow tasks and undeploy tasks keep null here.
         */
        @Setter
        private String taskId;

        /**
         * With processing at 12:00:00 and a 60-second timeout, this returns true only once the
         * time is strictly past 12:01:00; a missing date is treated as an illegal state.
         */
        public boolean timeoutElapsed() {
            if (deploymentProcessingDate == null) {
                throw new IllegalStateException("deploymentProcessingDate is null. This is wrong state in timeoutElapsed");
            }
            Date currentDate = new Date();
            Date endDateByTimeout = DateUtils.addSeconds(deploymentProcessingDate, deploymentTimeoutInSeconds);
            return endDateByTimeout.before(currentDate);
        }

        /**
         * Returns 0 before submission; afterwards it is the elapsed wall-clock time used for the
         * duration in success messages.
         */
        public long timePassedMillis() {
            if (deploymentProcessingDate == null) {
                return 0;
            }
            return System.currentTimeMillis() - deploymentProcessingDate.getTime();
        }

        /**
         * A blank runtime is displayed as "Cloud Integration" in progress messages.
         */
        public String getObjectRuntime() {
            if (StringUtils.isNotBlank(deploymentTarget.runtime())) {
                return deploymentTarget.runtime();
            }
            return "Cloud Integration";
        }
    }
}
