/*
 * Runs one agreement action (activate, deactivate, update or delete) for an agent and
 * organization, with the action chosen by the request in the process context. Every path looks up
 * the requested agreements as tracked objects by name and fails if none are found. It then creates
 * a progress tracker sized to the requested ids, reports ids that could not be resolved, and
 * handles each resolved agreement on its own so one failure does not stop the rest. Activate and
 * deactivate share processAgreementAction and differ only in a flag and an executor. Update sends
 * only scenarios in EDITED status. Delete first checks activation for the whole batch. Each path
 * ends by logging the tracker summary and returning whether any action was attempted.
 */
package com.garravan.irt.service.agreement.execution;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.agreement.api.dto.AgreementAction;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.execution.records.EditedB2BScenario;
import com.garravan.irt.util.TpmUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementActionManagementService {

    /**
     * Update status that marks a B2B scenario as needing to be sent with its agreement; scenarios
     * with any other status are reported as already updated.
     */
    public static final String STATUS_EDITED = "EDITED";

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgreementTaskService agreementTaskService;

    /**
     * The context arrives as the Camel message body. The result is the tracker's
     * anyActionAttempted flag, except when delete is rejected, which returns false. A null action
     * makes the switch throw NullPointerException.
     */
    public boolean performAgreementAction(@Body AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#performAgreementAction: agreementActionProcessContext = {}", agreementActionProcessContext);

        AgreementAction agreementAction = agreementActionProcessContext.getRequest().getAgreementAction();
        return switch (agreementAction) {
            case ACTIVATE -> validateAndActivateAgreement(agreementActionProcessContext);
            case DEACTIVATE -> validateAndDeactivateAgreement(agreementActionProcessContext);
            case UPDATE -> validateAndUpdateAgreement(agreementActionProcessContext);
            case DELETE -> validateAndDeleteAgreement(agreementActionProcessContext);
        };
    }

    /**
     * Activation only acts on agreements that are currently deactivated; the rest are skipped.
     */
    private boolean validateAndActivateAgreement(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#validateAndActivateAgreement: agreementActionProcessContext = {}", agreementActionProcessContext);
        return processAgreementAction(
            agreementActionProcessContext,
            true,
            this::handleAgreementActivation
        );
    }

    /**
     * Deactivation only acts on agreements that are currently activated; the rest are skipped.
     */
    private boolean validateAndDeactivateAgreement(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#validateAndDeactivateAgreement: agreementActionProcessContext = {}", agreementActionProcessContext);
        return processAgreementAction(
            agreementActionProcessContext,
            false,
            this::handleAgreementDeactivation
        );
    }

    private boolean validateAndUpdateAgreement(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#validateAndUpdateAgreement: agreementActionProcessContext = {}", agreementActionProcessContext);

        AgreementActionProcessRequest agreementActionProcessContextRequest = agreementActionProcessContext.getRequest();
        String agentId = agreementActionProcessContextRequest.getAgentId();
        String organizationId = agreementActionProcessContextRequest.getOrganizationId();
        // The id set is turned into a list for the search; its order is the set's iteration order.
        List<String> agreementIds = agreementActionProcessContextRequest.getAgreementIds().stream().toList();
        Map<String, List<String>> agreementIdToB2BScenarioTrackedObjectGroupIds =
            agreementActionProcessContextRequest.getAgreementIdToB2BScenarioTrackedObjectGroupIds();

        List<TrackedObject> agreementTrackedObjects = findAgreementTrackedObjects(agentId, agreementIds, organizationId);
        // Only an empty result throws. A partial match goes on, and the missing ids are reported
        // as unresolved below.
        validateAgreementTrackedObjects(agreementTrackedObjects, agreementIds);

        // The total counts every requested id, including ones that may turn out to be unresolved.
        AgreementActionProgressTracker progressTracker =
            AgreementActionProgressTracker.create(agreementActionProcessContext, agreementIds.size(), "update");

        // Group ids from all agreements are flattened into one list so that a single search
        // fetches every scenario.
        List<String> b2bScenarioTrackedObjectGroupIds = agreementIdToB2BScenarioTrackedObjectGroupIds.values().stream()
            .flatMap(Collection::stream)
            .toList();
        List<TrackedObject> b2bScenarioTrackedObjects = findB2bScenarioTrackedObjects(
            agentId,
            b2bScenarioTrackedObjectGroupIds,
            organizationId
        );

        // Scenarios are keyed by group id to match the request's lists. Agreements are keyed by
        // name because the search matched names against the requested ids.
        Map<String, TrackedObject> b2bScenarioGroupIdToB2BScenarioTrackedObject = Utils.buildIdToObjectMap(
            b2bScenarioTrackedObjects,
            TrackedObject::getGroupId
        );
        Map<String, TrackedObject> agreementIdToAgreementTrackedObject = Utils.buildIdToObjectMap(
            agreementTrackedObjects,
            TrackedObject::getName
        );
        // Only the map's keys are checked here, so an agreement id with no map entry is neither
        // reported nor updated by this action.
        logUnresolvedAgreementIds(
            progressTracker,
            agreementIdToB2BScenarioTrackedObjectGroupIds.keySet(),
            agreementIdToAgreementTrackedObject.keySet()
        );

        for (Map.Entry<String, List<String>> entry : agreementIdToB2BScenarioTrackedObjectGroupIds.entrySet()) {
            String agreementId = entry.getKey();
            List<String> b2bScenarioGroupIds = entry.getValue();
            TrackedObject agreementTrackedObject = agreementIdToAgreementTrackedObject.get(agreementId);
            // Already reported as unresolved above; skipped without a per-item entry.
            if (agreementTrackedObject == null) {
                continue;
            }

            progressTracker.logItemProcessing(agreementTrackedObject.getDisplayedName(), "analyzing B2B scenario status");

            List<EditedB2BScenario> editedB2BScenarios = new ArrayList<>();
            List<String> alreadyUpdatedScenarioNames = new ArrayList<>();
            for (String b2bScenarioGroupId : b2bScenarioGroupIds) {
                TrackedObject b2bScenarioTrackedObject = b2bScenarioGroupIdToB2BScenarioTrackedObject.get(b2bScenarioGroupId);
                // A group id with no matching scenario is dropped silently; it is counted neither
                // as edited nor as already updated.
                if (b2bScenarioTrackedObject == null) {
                    continue;
                }
                // For an agreement with scenarios X (EDITED) and Y (any other status), X's
                // transaction id goes into the update call and Y is logged as already updated.
                if (STATUS_EDITED.equals(b2bScenarioTrackedObject.getDeserializedAdditionalData().getUpdateStatus())) {
                    editedB2BScenarios.add(
                        new EditedB2BScenario(
                            TpmUtils.extractTransactionIdFromSource(b2bScenarioTrackedObject.getName()),
                            b2bScenarioTrackedObject.getDisplayedName()
                        )
                    );
                } else {
                    alreadyUpdatedScenarioNames.add(b2bScenarioTrackedObject.getDisplayedName());
                }
            }

            if (!alreadyUpdatedScenarioNames.isEmpty()) {
                progressTracker.logB2BScenariosAlreadyUpdated(
                    agreementTrackedObject.getDisplayedName(),
                    alreadyUpdatedScenarioNames
                );
            }

            // All edited scenarios of one agreement go out in a single update call. A failure is
            // caught per agreement, so the remaining agreements are still processed.
            if (!editedB2BScenarios.isEmpty()) {
                try {
                    // The measured time covers only the task service call, not the logging that
                    // follows.
                    long startTime = System.currentTimeMillis();
                    agreementTaskService.updateAgreement(
                        agentId,
                        agreementTrackedObject.getExternalVersionId(),
                        Utils.getValuesList(editedB2BScenarios, EditedB2BScenario::id),
                        organizationId
                    );
                    long processingTime = System.currentTimeMillis() - startTime;

                    // Names are quoted and joined, so scenarios a and b give "'a', 'b'".
                    String b2bScenarioNames =
                        Utils.getValuesList(editedB2BScenarios, EditedB2BScenario::name).stream()
                            .map(name -> "'" + name + "'")
                            .collect(Collectors.joining(", "));
                    progressTracker.logB2BScenarioUpdate(
                        agreementTrackedObject.getDisplayedName(),
                        editedB2BScenarios.size(),
                        b2bScenarioNames
                    );
                    progressTracker.logItemSuccess(agreementTrackedObject.getDisplayedName(), processingTime);
                    log.debug(
                        "Agreement '{}' updated with {} {}: {}.",
                        agreementTrackedObject.getDisplayedName(),
                        editedB2BScenarios.size(),
                        editedB2BScenarios.size() > 1 ? "B2B Scenarios" : "B2B Scenario",
                        b2bScenarioNames
                    );
                } catch (Exception e) {
                    // The message uses the requested agreement id, while the tracker entry is
                    // keyed by the displayed name.
                    String errorMessage = String.format(
                        "Update failed for %s. Error: %s",
                        agreementId,
                        ErrorMessageCollector.collectAndConsolidateErrorMessages(e)
                    );
                    progressTracker.logItemFailed(agreementTrackedObject.getDisplayedName(), errorMessage);
                    log.error("Failed to update agreement '{}'", agreementTrackedObject.getDisplayedName(), e);
                }
            } else {
                // Also reached when none of the agreement's group ids resolved to a scenario.
                progressTracker.logItemSkipped(agreementTrackedObject.getDisplayedName(), "No B2B scenarios require update");
            }
        }
        progressTracker.logSummary();
        return progressTracker.anyActionAttempted();
    }

    private boolean validateAndDeleteAgreement(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#validateAndDeleteAgreement: agreementActionProcessContext = {}", agreementActionProcessContext);

        AgreementActionProcessRequest agreementActionProcessContextRequest = agreementActionProcessContext.getRequest();
        String agentId = agreementActionProcessContextRequest.getAgentId();
        String organizationId = agreementActionProcessContextRequest.getOrganizationId();
        // The requested ids as a list, in set iteration order, feed both the search and the
        // unresolved-id check.
        List<String> agreementIds = agreementActionProcessContextRequest.getAgreementIds().stream().toList();

        List<TrackedObject> agreementTrackedObjects = findAgreementTrackedObjects(agentId, agreementIds, organizationId);
        // Only an empty search result throws; missing ids are reported individually below.
        validateAgreementTrackedObjects(agreementTrackedObjects, agreementIds);

        AgreementActionProgressTracker progressTracker =
            AgreementActionProgressTracker.create(agreementActionProcessContext, agreementIds.size(), "delete");
        Map<String, TrackedObject> agreementIdToAgreementTrackedObject = Utils.buildIdToObjectMap(
            agreementTrackedObjects,
            TrackedObject::getName
        );
        logUnresolvedAgreementIds(progressTracker, agreementIds, agreementIdToAgreementTrackedObject.keySet());
        // The activation check runs for the whole batch before any deletion. If it rejects, the
        // summary is still logged and false is returned, even though failures were recorded.
        if (rejectDeletionIfAnyAgreementActivated(agentId, organizationId, agreementIdToAgreementTrackedObject, progressTracker)) {
            progressTracker.logSummary();
            return false;
        }

        // Iterates only resolved agreements, each deleted independently; a failed delete is logged
        // and the loop continues.
        for (Map.Entry<String, TrackedObject> entry : agreementIdToAgreementTrackedObject.entrySet()) {
            String agreementId = entry.getKey();
            TrackedObject agreementTrackedObject = entry.getValue();

            progressTracker.logItemProcessing(agreementTrackedObject.getDisplayedName(), "deleting Agreement");
            try {
                long startTime = System.currentTimeMillis();
                // The task service is addressed by the tracked object's external version id, not
                // by the requested name.
                agreementTaskService.deleteAgreement(agentId, agreementTrackedObject.getExternalVersionId(), organizationId);
                long processingTime = System.currentTimeMillis() - startTime;
                progressTracker.logItemSuccess(agreementTrackedObject.getDisplayedName(), processingTime);
                log.debug("Agreement '{}' deleted.", agreementTrackedObject.getDisplayedName());
            } catch (Exception e) {
                String errorMessage = String.format(
                    "Delete failed for %s. Error: %s",
                    agreementId,
                    ErrorMessageCollector.collectAndConsolidateErrorMessages(e)
                );
                progressTracker.logItemFailed(agreementTrackedObject.getDisplayedName(), errorMessage);
                log.error("Failed to delete agreement '{}'", agreementTrackedObject.getDisplayedName(), e);
            }
        }
        progressTracker.logSummary();
        return progressTracker.anyActionAttempted();
    }

    /**
     * Shared loop for activate and deactivate. The flag selects the wanted target state, and the
     * executor performs the remote call for agreements not already in that state.
     */
    private boolean processAgreementAction(
        AgreementActionProcessContext agreementActionProcessContext,
        boolean isAgreementActivation,
        AgreementActionExecutor agreementActionExecutor
    ) {
        AgreementActionProcessRequest agreementActionProcessContextRequest = agreementActionProcessContext.getRequest();
        String agentId = agreementActionProcessContextRequest.getAgentId();
        String organizationId = agreementActionProcessContextRequest.getOrganizationId();
        List<String> agreementIds = agreementActionProcessContextRequest.getAgreementIds().stream().toList();

        List<TrackedObject> agreementTrackedObjects = findAgreementTrackedObjects(agentId, agreementIds, organizationId);
        validateAgreementTrackedObjects(agreementTrackedObjects, agreementIds);

        String actionName = isAgreementActivation ? "activate" : "deactivate";
        AgreementActionProgressTracker progressTracker =
            AgreementActionProgressTracker.create(agreementActionProcessContext, agreementIds.size(), actionName);
        // Resolved names are collected into a set so each requested id is checked by set lookup.
        logUnresolvedAgreementIds(
            progressTracker,
            agreementIds,
            agreementTrackedObjects.stream().map(TrackedObject::getName).collect(Collectors.toSet())
        );

        // Keyed by entity id; only the values are used, so the key choice just fixes iteration
        // order and collapses entries with the same id.
        Map<String, TrackedObject> agreementTrackedObjectIdToAgreementTrackedObject =
            Utils.buildIdToObjectMap(agreementTrackedObjects, AbstractEntity::getId);

        for (Map.Entry<String, TrackedObject> entry : agreementTrackedObjectIdToAgreementTrackedObject.entrySet()) {
            TrackedObject agreementTrackedObject = entry.getValue();

            progressTracker.logItemProcessing(agreementTrackedObject.getDisplayedName(), "analyzing Agreement status");
            boolean isAgreementActivated = agreementTrackedObject.getDeserializedAdditionalData().isActivated();

            // True exactly when the current state differs from the target: an activated agreement
            // with activation requested is skipped, while the same agreement with deactivation
            // requested is acted on.
            boolean shouldAttemptAction = (isAgreementActivated && !isAgreementActivation)
                || (!isAgreementActivated && isAgreementActivation);

            if (shouldAttemptAction) {
                try {
                    long startTime = System.currentTimeMillis();
                    // The executor wraps any failure in ApplicationException, which is caught here
                    // and recorded as a failure for this agreement only.
                    agreementActionExecutor.execute(agreementActionProcessContext, agreementTrackedObject);
                    progressTracker.logItemSuccess(
                        agreementTrackedObject.getDisplayedName(),
                        System.currentTimeMillis() - startTime
                    );
                } catch (Exception e) {
                    String errorMessage = String.format(
                        "%s failed for %s. Error: %s",
                        actionName,
                        agreementTrackedObject.getDisplayedName(),
                        ErrorMessageCollector.collectAndConsolidateErrorMessages(e)
                    );
                    progressTracker.logItemFailed(agreementTrackedObject.getDisplayedName(), errorMessage);
                    log.error("Failed to {} agreement '{}'", actionName, agreementTrackedObject.getDisplayedName(), e);
                }
            } else {
                // The skip reason names the target state, which is the state the agreement already
                // has.
                String skipReason = isAgreementActivation ? "already activated" : "already deactivated";
                progressTracker.logItemSkipped(agreementTrackedObject.getDisplayedName(), skipReason);
                log.debug("Agreement '{}' is {}.", agreementTrackedObject.getDisplayedName(), skipReason);
            }
        }
        progressTracker.logSummary();
        return progressTracker.anyActionAttempted();
    }

    private void handleAgreementActivation(
        AgreementActionProcessContext agreementActionProcessContext,
        TrackedObject agreementTrackedObject
    ) {
        executeAgreementAction(agreementActionProcessContext, agreementTrackedObject, true);
    }

    private void handleAgreementDeactivation(
        AgreementActionProcessContext agreementActionProcessContext,
        TrackedObject agreementTrackedObject
    ) {
        executeAgreementAction(agreementActionProcessContext, agreementTrackedObject, false);
    }

    /**
     * Performs the remote activate or deactivate call. Any failure is rethrown as an
     * ApplicationException naming the action and the agreement, with the original exception as its
     * cause.
     */
    private void executeAgreementAction(
        AgreementActionProcessContext agreementActionProcessContext,
        TrackedObject agreementTrackedObject,
        boolean isAgreementActivation
    ) {
        try {
            String agentId = agreementActionProcessContext.getRequest().getAgentId();
            String organizationId = agreementActionProcessContext.getRequest().getOrganizationId();
            // The external version id is what the task service receives as the agreement id.
            String agreementId = agreementTrackedObject.getExternalVersionId();
            if (isAgreementActivation) {
                agreementTaskService.activateAgreement(agentId, agreementId, organizationId);
            } else {
                agreementTaskService.deactivateAgreement(agentId, agreementId, organizationId);
            }
            log.debug("Agreement '{}' is {}.", agreementTrackedObject.getDisplayedName(), isAgreementActivation ? "activated" : "deactivated");
        } catch (Exception exception) {
            throw new ApplicationException(
                String.format(
                    "Failed to %s agreement '%s'.",
                    isAgreementActivation ? "activate" : "deactivate",
                    agreementTrackedObject.getDisplayedName()
                ),
                exception
            );
        }
    }

    /**
     * Rejects only a completely empty result; a partial match is accepted.
     */
    private void validateAgreementTrackedObjects(List<TrackedObject> trackedObjects, List<String> agreementIds) {
        if (trackedObjects.isEmpty()) {
            throw new ApplicationException(String.format("No tracked objects found for agreement Ids: '%s'.", agreementIds));
        }
    }

    /**
     * Asks the agreement task service which of the requested agreements are still activated.
     * <p>
     * If any of them are, or the check itself fails, the whole batch is rejected and no agreement is deleted.
     * Activated agreements are marked as failed; the rest are skipped with a deactivate-first hint.
     *
     * @return {@code true} when deletion must not happen
     */
    private boolean rejectDeletionIfAnyAgreementActivated(
        String agentId,
        String organizationId,
        Map<String, TrackedObject> agreementIdToAgreementTrackedObject,
        AgreementActionProgressTracker progressTracker
    ) {
        Set<String> activatedAgreementIds;
        try {
            // The keys are the requested names that resolved to tracked objects, so unresolved ids
            // are never checked.
            activatedAgreementIds = agreementTaskService.findActivatedAgreementIds(
                agentId,
                agreementIdToAgreementTrackedObject.keySet(),
                organizationId
            );
        } catch (Exception e) {
            String errorMessage = String.format(
                "Could not verify agreement activation status: %s. Please try again.",
                ErrorMessageCollector.collectAndConsolidateErrorMessages(e)
            );
            // Every resolved agreement gets a processing entry followed by a failure, so each is
            // accounted for in the summary.
            for (TrackedObject agreementTrackedObject : agreementIdToAgreementTrackedObject.values()) {
                progressTracker.logItemProcessing(agreementTrackedObject.getDisplayedName(), "checking activation status");
                progressTracker.logItemFailed(agreementTrackedObject.getDisplayedName(), errorMessage);
            }
            log.error("Failed to verify agreement activation status before delete", e);
            return true;
        }

        // No activated agreements, so deletion goes ahead.
        if (activatedAgreementIds.isEmpty()) {
            return false;
        }

        for (Map.Entry<String, TrackedObject> entry : agreementIdToAgreementTrackedObject.entrySet()) {
            String displayedName = entry.getValue().getDisplayedName();
            progressTracker.logItemProcessing(displayedName, "checking activation status");
            // Only agreements the service reports as activated are marked failed; the others are
            // skipped.
            if (activatedAgreementIds.contains(entry.getKey())) {
                progressTracker.logItemFailed(displayedName, "Agreement is activated. Deactivate it first, then delete.");
            } else {
                progressTracker.logItemSkipped(
                    displayedName,
                    "Not deleted because one or more selected agreements are still activated; deactivate them first."
                );
            }
        }
        return true;
    }

    /**
     * Reports each requested id missing from the resolved collection as unresolved. The callers
     * pass either a map keySet or a set, so each check is a set lookup.
     */
    private void logUnresolvedAgreementIds(
        AgreementActionProgressTracker progressTracker,
        Collection<String> requestedAgreementIds,
        Collection<String> resolvedAgreementIds
    ) {
        for (String agreementId : requestedAgreementIds) {
            if (!resolvedAgreementIds.contains(agreementId)) {
                progressTracker.logUnresolvedItem(
                    agreementId,
                    "Agreement was not found; check that the id is correct and the agreement is synchronized"
                );
            }
        }
    }

    /**
     * Finds agreements of this agent whose names match the requested ids, using the alive actual
     * version of each tracked object.
     */
    private List<TrackedObject> findAgreementTrackedObjects(String agentId, List<String> agreementIds, String organizationId) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(agentId)
            .objectTypes(List.of(TrackedObjectType.CLOUD_AGREEMENT))
            .objectNames(agreementIds)
            .useAliveActualVersion()
            .build();
        return trackedObjectSearchService.searchByCriteria(searchCriteria, false, false);
    }

    private List<TrackedObject> findB2bScenarioTrackedObjects(
        String agentId,
        List<String> trackedObjectGroupIds,
        String organizationId
    ) {
        // Finds this agent's B2B scenarios by group id, using the alive actual version; group ids
        // that match nothing simply yield no result.
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(agentId)
            .objectTypes(List.of(TrackedObjectType.CLOUD_B2B_SCENARIO))
            .groupIds(trackedObjectGroupIds)
            .useAliveActualVersion()
            .build();
        return trackedObjectSearchService.searchByCriteria(searchCriteria, false, false);
    }
}
