package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.b2b.ArchivingOverride;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * With the landscape's archiving control on, the import sets payload archiving of the sender and
 * receiver interchanges of every B2B scenario as the landscape enforces it. This validator finds
 * the agreements already on the target whose scenarios archive otherwise, as the import would
 * change them: reported as warnings when the caller suppresses validation, else the TPM objects
 * are skipped.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class B2BArchivingMismatchValidator {

    private static final String SENDER_INTERCHANGE = "SENDER_INTERCHANGE";
    private static final String RECEIVER_INTERCHANGE = "RECEIVER_INTERCHANGE";
    private static final String ARCHIVE_PAYLOAD = "ArchivePayload";

    private final TrackedObjectDao trackedObjectDao;
    private final B2BScenarioClient b2bScenarioClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * True when the import may go on: no archiving control, no mismatch, or a mismatch the
     * caller suppresses.
     */
    public boolean validateArchivingSettings(TransportProcess transportProcess,
                                             Transport transport,
                                             List<String> targetAgreementIds,
                                             List<ObjectTransportContext> tpmObjects) {
        ArchivingOverride archivingOverride = ArchivingOverride.fromLandscapeData(transport.getLandscape().getDeserializedAdditionalData());
        if (!archivingOverride.enableArchivingControl() || targetAgreementIds.isEmpty()) {
            return true;
        }
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(
            transportProcess.getStartTransportProcessRequest().getTargetAgent()
        );

        List<String> mismatches = new ArrayList<>();
        for (String targetAgreementId : targetAgreementIds) {
            TrackedObject targetAgreement = trackedObjectDao.getById(targetAgreementId);
            if (targetAgreement == null) {
                continue;
            }
            try {
                JSONObject b2bScenarios = b2bScenarioClient.getB2BScenariosForAgreementAsJsonObject(
                    targetRequestContext,
                    targetAgreement.getExternalVersionId()
                );
                collectMismatches(targetAgreement, b2bScenarios, archivingOverride, mismatches);
            } catch (Exception ex) {
                log.warn("Couldn't read B2B scenarios of agreement {} on the target: {}", targetAgreement.getDisplayedName(), ExceptionUtils.getRootCauseMessage(ex));
                transportProcess.logProgress(String.format(
                    "Archiving settings of agreement '%s' on the target system couldn't be checked: %s",
                    targetAgreement.getDisplayedName(), ExceptionUtils.getRootCauseMessage(ex)
                ));
            }
        }
        if (mismatches.isEmpty()) {
            return true;
        }

        String message = "Payload archiving of B2B scenarios on the target system differs from the archiving enforced by the landscape "
            + "and will be changed by the import:\n- " + String.join("\n- ", mismatches);
        transportProcess.logProgress(message);
        if (transportProcess.getStartTransportProcessRequest().isSuppressValidationWhenPossible()) {
            tpmObjects.forEach(objectTransportContext -> objectTransportContext.appendToWarningMessage(message));
            transportProcess.syncResult();
            return true;
        }
        String errorMessage = message + "\nStart the import with suppressed validation to apply the archiving of the landscape.";
        for (ObjectTransportContext objectTransportContext : tpmObjects) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.appendToErrorMessage(errorMessage);
        }
        transportProcess.syncResult();
        return false;
    }

    private static void collectMismatches(TrackedObject targetAgreement,
                                          JSONObject b2bScenarios,
                                          ArchivingOverride archivingOverride,
                                          List<String> mismatches) {
        JSONArray businessTransactions = b2bScenarios.optJSONArray("BusinessTransactions");
        if (businessTransactions == null) {
            return;
        }
        for (int i = 0; i < businessTransactions.length(); i++) {
            JSONObject businessTransaction = businessTransactions.optJSONObject(i);
            JSONObject choreographyProperties = getChoreographyProperties(businessTransaction);
            if (choreographyProperties == null) {
                continue;
            }
            String transactionName = businessTransaction.optString("Name", businessTransaction.optString("Id", String.valueOf(i + 1)));
            addMismatch(targetAgreement, transactionName, "sender", choreographyProperties.optJSONObject(SENDER_INTERCHANGE),
                archivingOverride.enforceSenderPayloadArchiving(), mismatches);
            addMismatch(targetAgreement, transactionName, "receiver", choreographyProperties.optJSONObject(RECEIVER_INTERCHANGE),
                archivingOverride.enforceReceiverPayloadArchiving(), mismatches);
        }
    }

    private static void addMismatch(TrackedObject targetAgreement, String transactionName, String side, JSONObject interchange,
                                    boolean enforcedArchiving, List<String> mismatches) {
        JSONObject properties = interchange != null ? interchange.optJSONObject("Properties") : null;
        if (properties == null) {
            return;
        }
        boolean archiving = properties.optBoolean(ARCHIVE_PAYLOAD, false);
        if (archiving != enforcedArchiving) {
            mismatches.add(String.format("agreement '%s', transaction '%s': %s payload archiving is %s, the landscape enforces %s",
                targetAgreement.getDisplayedName(), transactionName, side, archiving, enforcedArchiving));
        }
    }

    /**
     * The properties of the first activity's choreography; null when any part is missing.
     */
    private static JSONObject getChoreographyProperties(JSONObject businessTransaction) {
        if (businessTransaction == null) {
            return null;
        }
        JSONArray activities = businessTransaction.optJSONArray("BusinessTransactionActivities");
        if (activities == null || activities.isEmpty()) {
            return null;
        }
        JSONObject activity = activities.optJSONObject(0);
        JSONObject choreography = activity != null ? activity.optJSONObject("ChoreographyProperties") : null;
        return choreography != null ? choreography.optJSONObject("Properties") : null;
    }
}
