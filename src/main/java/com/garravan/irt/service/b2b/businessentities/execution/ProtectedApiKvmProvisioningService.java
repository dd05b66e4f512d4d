/*
 * Writes a client id and client secret pair into an encrypted key value map on the API Management
 * of each agent taking part, as one step of creating a cloud subsidiary business entity.
 * provisionKvmRecords keeps only the AS2 security rows that have an agent id, reads the map name
 * once from the organization's properties, then handles the rows in order. For each row it loads
 * and checks the agent and builds an API Management request context. It then either creates a new
 * encrypted map holding both records or, if the map exists, adds the records one by one and leaves
 * existing ones as they are. A failed check or an unexpected client error ends the step with an
 * exception, and rows handled before that keep what was written.
 */
package com.garravan.irt.service.b2b.businessentities.execution;

import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.service.b2b.businessentities.domain.BusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.dto.As2SecurityParametersDto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

/**
 * ProtectedAPI KVM provisioning step, executed during creation of a cloud subsidiary business entity. For every
 * As2SecurityParameters row with an assigned agent, the user account (as clientid) and the client secret
 * (as clientsecret) are written into the encrypted Key Value Map configured in Common Configuration
 * on the agent's API Management.
 *
 * Records that already exist in the KVM are left unchanged, their existing values always win.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProtectedApiKvmProvisioningService {

    /**
     * Record names are the row alias in lower case plus these suffixes, so alias "Partner_A" gives
     * "partner_a_clientid" and "partner_a_clientsecret".
     */
    private static final String CLIENT_ID_RECORD_SUFFIX = "_clientid";
    private static final String CLIENT_SECRET_RECORD_SUFFIX = "_clientsecret";
    private static final String KVM_SCOPE = "ENV";

    private final AgentSearchService agentSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final KeyMapEntriesClient keyMapEntriesClient;
    private final PropertyServiceFacade propertyService;

    /**
     * Called as a bean on the creation route with the process context as the message body. It
     * returns without doing anything for other tracked object types, or when no row has an agent.
     */
    public void provisionKvmRecords(@Body BusinessEntityProcessContext processContext) {
        log.debug("#provisionKvmRecords: processContext = {}", processContext);
        if (TrackedObjectType.CLOUD_SUBSIDIARY != processContext.getRequest().getTrackedObjectType()) {
            return;
        }
        // StringUtils.isNotBlank drops rows whose agent id is null, empty or only whitespace, so
        // those rows get no records.
        List<As2SecurityParametersDto> participatingRows = processContext.getRequest()
                .getCommunicationsParameters().getAs2SecurityParameters().stream()
                .filter(row -> StringUtils.isNotBlank(row.getAgentId()))
                .toList();
        if (participatingRows.isEmpty()) {
            return;
        }
        // The map name is read once per process and used for every agent, so all agents get a map
        // of the same name.
        String kvmName = propertyService.getByOrganizationIdAndName(
                processContext.getOrganizationId(),
                "b2bAuthKvmName",
                "B2B_ProtectedAPIAuth_AS2OwnNamesServiceKeyDetails"
        ).getValue();
        processContext.logProgress(String.format(
                "Provisioning of ProtectedAPI Auth records into KVM '%s' is started for %d agent(s)",
                kvmName, participatingRows.size()
        ));
        // Rows run one after another. An exception from one row stops the loop, and records
        // already written for earlier rows stay on their agents.
        for (As2SecurityParametersDto row : participatingRows) {
            provisionKvmRecordsForRow(processContext, row, kvmName);
        }
    }

    private void provisionKvmRecordsForRow(BusinessEntityProcessContext processContext,
                                           As2SecurityParametersDto row,
                                           String kvmName) {
        // The agent is looked up within the process's organization, and its readiness is checked
        // before any request context is built or any API call is made.
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(
                row.getAgentId(), processContext.getOrganizationId()
        );
        validateAgentReadiness(agent, row);
        RequestContext requestContext = requestContextCreationService.createRequestContextForApiMgmtAccess(agent);
        // Both names come from the alias, so on a shared agent two rows whose aliases differ only
        // in case map to the same two records.
        String clientIdRecordName = row.getAlias().toLowerCase() + CLIENT_ID_RECORD_SUFFIX;
        String clientSecretRecordName = row.getAlias().toLowerCase() + CLIENT_SECRET_RECORD_SUFFIX;
        // A null result is taken to mean the map does not exist yet on this agent.
        KeyMapEntryMetaData existingKvm = keyMapEntriesClient.getKeyMapEntryMetaData(kvmName, requestContext);
        if (existingKvm == null) {
            // The new map is created in a single call with both records already inside, so the
            // record-by-record path below is not used in this case.
            KeyMapEntryMetaData kvmToCreate = new KeyMapEntryMetaData();
            kvmToCreate.setName(kvmName);
            kvmToCreate.setScope(KVM_SCOPE);
            kvmToCreate.setEncrypted(true);
            kvmToCreate.setKeyMapEntryValues(List.of(
                    new KeyMapEntryValue(kvmName, clientIdRecordName, row.getUserAccount()),
                    new KeyMapEntryValue(kvmName, clientSecretRecordName, row.getClientSecret())
            ));
            keyMapEntriesClient.createNewKeyMapEntry(kvmToCreate, requestContext);
            processContext.logProgress(String.format(
                    "Encrypted KVM '%s' with records '%s' and '%s' is created on agent '%s'",
                    kvmName, clientIdRecordName, clientSecretRecordName, agent.getSystemId()
            ));
            return;
        }
        // An existing map that is not encrypted stops the process, and no secret is written into
        // it.
        if (!existingKvm.isEncrypted()) {
            throw new ApplicationException(String.format(
                    "KVM '%s' already exists on agent '%s' but is not encrypted, so the B2B ProtectedAPI proxy can't read it. " +
                            "Recreate the KVM as encrypted or configure another name in Common Configuration ('B2B Auth KVM Name'), then run the creation again.",
                    kvmName, agent.getSystemId()
            ));
        }
        Map<String, String> recordNameToValue = new LinkedHashMap<>();
        recordNameToValue.put(clientIdRecordName, row.getUserAccount());
        recordNameToValue.put(clientSecretRecordName, row.getClientSecret());
        addRecordsSkippingExisting(processContext, requestContext, agent, kvmName, recordNameToValue);
    }

    /**
     * The checks run in a fixed order and the first one that fails throws, so the message names
     * only that problem. The purpose check compares the purpose title with the row's purpose by
     * exact, case-sensitive equality.
     */
    private void validateAgentReadiness(Agent agent, As2SecurityParametersDto row) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        if (!additionalData.isEnableB2b()) {
            throw new ApplicationException(String.format(
                    "Agent '%s' can't take part in the B2B ProtectedAPI flow: 'Enable B2B' is off",
                    agent.getSystemId()
            ));
        }
        if (additionalData.getB2bPurpose() == null) {
            throw new ApplicationException(String.format(
                    "Agent '%s' can't take part in the B2B ProtectedAPI flow: no B2B purpose is assigned",
                    agent.getSystemId()
            ));
        }
        if (!additionalData.getB2bPurpose().getTitle().equals(row.getPurpose())) {
            throw new ApplicationException(String.format(
                    "Agent '%s' is assigned to the '%s' row but its B2B purpose is '%s'",
                    agent.getSystemId(), row.getPurpose(), additionalData.getB2bPurpose().getTitle()
            ));
        }
        if (!additionalData.isEnableB2bProtectedApiAuth()) {
            throw new ApplicationException(String.format(
                    "Agent '%s' can't take part in the B2B ProtectedAPI flow: 'Enable B2B ProtectedAPI Auth' is off",
                    agent.getSystemId()
            ));
        }
        if (!additionalData.isEnableApiMgmtAccess()) {
            throw new ApplicationException(String.format(
                    "Agent '%s' can't take part in the B2B ProtectedAPI flow: 'Enable API Management Access' is off",
                    agent.getSystemId()
            ));
        }
    }

    /**
     * Tries to add each record and only looks at the map's contents after a failure. A failed add
     * counts as an existing record that is kept when its name is found in the map; otherwise the
     * original exception is rethrown. Example: the client id record exists, so its add fails, the
     * names are read, it is found and a warning is logged; then the client secret add is tried on
     * its own.
     */
    private void addRecordsSkippingExisting(BusinessEntityProcessContext processContext,
                                            RequestContext requestContext,
                                            Agent agent,
                                            String kvmName,
                                            Map<String, String> recordNameToValue) {
        // Stays null until the first failure, so the record names are fetched at most once per
        // row, and not at all when every add succeeds.
        Set<String> existingRecordNames = null;
        for (Map.Entry<String, String> record : recordNameToValue.entrySet()) {
            String recordName = record.getKey();
            try {
                keyMapEntriesClient.addKeyMapEntryValue(kvmName, recordName, record.getValue(), requestContext);
                processContext.logProgress(String.format(
                        "Record '%s' is created in KVM '%s' on agent '%s'",
                        recordName, kvmName, agent.getSystemId()
                ));
            } catch (RuntimeException creationException) {
                if (existingRecordNames == null) {
                    existingRecordNames = readExistingRecordNames(kvmName, requestContext);
                }
                if (existingRecordNames.contains(recordName)) {
                    processContext.logProgress(Level.WARN, String.format(
                            "Record '%s' already exists in KVM '%s' on agent '%s' and is kept unchanged (existing values always win)",
                            recordName, kvmName, agent.getSystemId()
                    ));
                } else {
                    throw creationException;
                }
            }
        }
    }

    /**
     * A failure to read the records is logged and turned into an empty set. The caller then
     * rethrows its original creation exception instead of hiding it.
     */
    private Set<String> readExistingRecordNames(String kvmName, RequestContext requestContext) {
        try {
            return keyMapEntriesClient.getKeyMapEntryValues(kvmName, requestContext).stream()
                    .map(KeyMapEntryValue::getName)
                    .collect(Collectors.toSet());
        } catch (RuntimeException verificationException) {
            log.warn("Couldn't read records of KVM '{}' to verify which records already exist", kvmName, verificationException);
            return Set.of();
        }
    }

}
