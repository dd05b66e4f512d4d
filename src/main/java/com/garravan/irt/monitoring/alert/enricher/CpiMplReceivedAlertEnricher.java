/*
 * Turns a received CPI message-processing-log alert into a fuller alert by filling in error
 * details, the related IFlow integration object, an error hash and downloaded attachments. The
 * public enrich entry point runs four private steps in a fixed order, and each step reads or
 * writes the same alert object. The attachment step gathers attachment metadata from the message
 * processing log and data store clients and downloads each item into a blob store entry keyed by
 * name. It then post-processes two special names, "IRTSAVE" and "inboundPayload", before the
 * entries are attached and compressed. Every remote call uses a request context built from the
 * consumer's agent and runtime location.
 */
package com.garravan.irt.monitoring.alert.enricher;

import com.garravan.commons.DocumentHelper;
import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.DataStoreEntriesClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.AdditionalPayloadType;
import com.garravan.integration.cpi.entity.criteria.MessageProcessingLogRunStepSearchCriteria;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogErrorInformation;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.CpiMplReceivedAlert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * <p>
 * Enriches {@link CpiMplReceivedAlert} with error information, related integration object information,
 * error hash and attachments
 *
 * @see com.garravan.irt.monitoring.alert.enricher.ReceivedAlertEnricher
 * @see com.garravan.irt.monitoring.alert.request.HandleAlertRequest
 * @see com.garravan.irt.monitoring.alert.response.CpiMplReceivedAlert
 */
@Slf4j
@Component
@AllArgsConstructor
public class CpiMplReceivedAlertEnricher implements ReceivedAlertEnricher<CpiMplReceivedAlert> {

    /**
     * Collaborators are final and supplied through the Lombok all-args constructor, so Spring
     * injects them when it creates this component.
     */
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final DataStoreEntriesClient dataStoreEntriesClient;

    /**
     * The error hash is computed after the error information and the related object are set, but
     * before attachments are loaded. Only the attachment step catches its own exceptions, so a
     * failure in the first three steps propagates to the caller.
     */
    @Override
    public void enrich(HandleAlertRequest<CpiMplReceivedAlert> handleAlertRequest) {
        log.debug("#enrich(HandleAlertRequest<CpiMplReceivedAlert> handleAlertRequest): {}", handleAlertRequest);
        CpiMplReceivedAlert cpiMplReceivedAlert = handleAlertRequest.getReceivedAlert();
        Agent agent = handleAlertRequest.getConsumer().getAgent();
        // The runtime location id may be blank; enrichAttachments then treats it like the agent's
        // default location when deciding whether to query data store entries.
        String runtimeLocationId = handleAlertRequest.getConsumer().getDeserializedAdditionalData().getRuntimeLocationId();
        enrichErrorInformationForAlertWithFailedStatus(cpiMplReceivedAlert, runtimeLocationId, agent);
        enrichRelatedIntegrationObjectInformation(cpiMplReceivedAlert, agent);
        enrichErrorHash(cpiMplReceivedAlert);
        enrichAttachments(cpiMplReceivedAlert, runtimeLocationId, agent);
    }

    /**
     * Error information is fetched only for the terminal statuses FAILED and ABANDONED; for any
     * other status the alert's existing error information is left as it is.
     */
    private void enrichErrorInformationForAlertWithFailedStatus(CpiMplReceivedAlert cpiMplReceivedAlert, String runtimeLocationId, Agent agent) {
        String status = cpiMplReceivedAlert.getMessageProcessingLog().getStatus();
        if ("FAILED".equals(status) || "ABANDONED".equals(status)) {
            cpiMplReceivedAlert.setMessageProcessingLogErrorInformation(
                messageProcessingLogClient.getErrorInformation(
                    requestContextCreationService.createRequestContext(agent, runtimeLocationId),
                    cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid()
                )
            );
        }
    }

    /**
     * No runtime artifact means there is nothing to look up, so the related object, package names
     * and related id all stay unset.
     */
    private void enrichRelatedIntegrationObjectInformation(CpiMplReceivedAlert cpiMplReceivedAlert, Agent agent) {
        if (cpiMplReceivedAlert.getCpiRuntimeArtifact() == null) {
            return;
        }

        // The search is narrowed to the agent's organization and agent, to IFLOW objects, and to
        // the hash built from the runtime artifact id. Object data is requested because the first
        // match's CPI data is read below.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectHashes(
                Collections.singletonList(
                        CpiIntegrationObjectData.buildHash(cpiMplReceivedAlert.getCpiRuntimeArtifact().getId())
                )
        );

        List<IntegrationObject> foundCpiIntegrationObjects = integrationObjectSearchService.searchByCriteria(
                integrationObjectSearchCriteria, false
        );

        // If no IFlow object matches, the method logs a warning and returns, leaving the related
        // integration object id unset.
        if (CollectionUtils.isEmpty(foundCpiIntegrationObjects)) {
            log.warn(
                    String.format(
                            "Enriching CPI MPL Alert with related integration object information failed. " +
                                    "Couldn't find CPI IFlow integration object '%s'. " +
                                    "Agent: %s, organization: %s.",
                            cpiMplReceivedAlert.getCpiRuntimeArtifact().getId(),
                            agent.getSystemId(),
                            agent.getOrganizationId()
                    )
            );
            return;
        }

        // When several objects share the hash, only the first one returned is used.
        IntegrationObject iflowIntegrationObject = foundCpiIntegrationObjects.get(0);
        CpiIntegrationObjectData cpiIntegrationObjectData = iflowIntegrationObject.getCpiIntegrationObjectData();
        // The package names are copied only when the technical package name is present. The
        // related object id is still set afterwards in either branch.
        if (cpiIntegrationObjectData.getDeserializedAdditionalData().getPackageTechnicalName() != null) {
            cpiMplReceivedAlert.setIntegrationPackageTechnicalName(cpiIntegrationObjectData.getDeserializedAdditionalData().getPackageTechnicalName());
            cpiMplReceivedAlert.setIntegrationPackageDisplayedName(cpiIntegrationObjectData.getPackageName());
        } else {
            log.warn(
                    String.format(
                            "Enriching CPI MPL Alert with related integration object information has been processed successfully, but integration package information wasn't initialized. " +
                            "CPI IFlow integration object '%s' (id: '%s'). " +
                            "Agent: %s, organization: %s.",
                            cpiMplReceivedAlert.getCpiRuntimeArtifact().getId(),
                            iflowIntegrationObject.getId(),
                            agent.getSystemId(),
                            agent.getOrganizationId()
                    )
            );
        }

        cpiMplReceivedAlert.setRelatedIntegrationObjectId(iflowIntegrationObject.getId());
    }

    /**
     * The hash reflects the alert's state at this point. Error information that
     * processAttachmentWithErrorMetadataForSuccessFactorAlerts sets later is not part of it.
     */
    private void enrichErrorHash(CpiMplReceivedAlert cpiMplReceivedAlert) {
        cpiMplReceivedAlert.setErrorHash(cpiMplReceivedAlert.calculateErrorHash());
    }

    /**
     * Everything in the method runs inside one try block. Any exception, including a bad IRTSAVE
     * payload, is logged and swallowed, and the alert attachment list is then not set.
     */
    private void enrichAttachments(CpiMplReceivedAlert cpiMplReceivedAlert, String runtimeLocationId, Agent agent) {
        try {
            String messageGuid = cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid();
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
            // Metadata is collected from up to three sources, all keyed by the same message GUID:
            // MPL attachments, message store entries and, conditionally, data store entries.
            List<AdditionalPayloadEntry> additionalPayloadEntries = new ArrayList<>();
            additionalPayloadEntries.addAll(
                    messageProcessingLogClient.getAttachmentsMetadata(
                            requestContext,
                            messageGuid
                    )
            );

            additionalPayloadEntries.addAll(
                    messageProcessingLogClient.getMessageStoreEntriesPayloads(
                            requestContext,
                            messageGuid
                    )
            );

            // Data store entries are queried only when no runtime location is given or when it
            // equals the agent's default runtime location. For example, a non-default location
            // "loc-2" skips this call.
            if (StringUtils.isBlank(runtimeLocationId) || StringUtils.equals(runtimeLocationId, agent.getDefaultRuntimeLocationId())) {
                additionalPayloadEntries.addAll(
                        dataStoreEntriesClient.getDataStoreEntriesByMessageId(
                                requestContext,
                                messageGuid
                        )
                );
            }

            // Entries are keyed by name. These names become the attachment names and are the keys
            // the later "IRTSAVE" and "inboundPayload" lookups rely on.
            Map<String, AdditionalPayloadEntry> attachmentsMetadataMap = Utils.buildIdToObjectMap(additionalPayloadEntries, AdditionalPayloadEntry::getName);
            Map<String, BlobStoreEntry> attachmentsMap = downloadAttachments(
                    requestContext,
                    attachmentsMetadataMap,
                    agent
            );

            // This runs before the inbound payload check and can replace the error information set
            // earlier in enrich.
            processAttachmentWithErrorMetadataForSuccessFactorAlerts(cpiMplReceivedAlert, attachmentsMap);

            // This may add an "inboundPayload" entry to attachmentsMap, so it must run before the
            // map is copied into the alert below.
            checkAttachmentWithInboundPayloadAndTryToLoadFromLogRunStepsIfNeeds(
                    cpiMplReceivedAlert, requestContext, agent.getOrganizationId(), attachmentsMap
            );

            // An empty map leaves the alert's attachments untouched. If compressing one attachment
            // fails, only a warning is logged and that attachment stays in the list.
            if (MapUtils.isNotEmpty(attachmentsMap)) {
                cpiMplReceivedAlert.setAttachments(new ArrayList<>(attachmentsMap.values()));
                cpiMplReceivedAlert.getAttachments().forEach(attachment -> {
                    try {
                        attachment.compress();
                    } catch (IOException ex1) {
                        log.warn(String.format("Couldn't compress CPI MPL attachment %s", attachment.getId()));
                    }
                });
            }
        } catch (Exception ex) {
            log.error(
                    String.format(
                            "Couldn't load attachments for mpl received alert. Message id = '%s', Agent: '%s', OrganizationId: '%s'. Error: %s",
                            cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid(),
                            agent.getSystemId(),
                            agent.getOrganizationId(),
                            ExceptionUtils.getRootCause(ex)
                    ),
                    ex
            );
        }
    }

    /**
     * Does nothing unless an "IRTSAVE" attachment was downloaded. A payload that is not valid JSON
     * makes readTree throw, and enrichAttachments catches that exception.
     */
    private void processAttachmentWithErrorMetadataForSuccessFactorAlerts(CpiMplReceivedAlert
                                                                                  cpiMplReceivedAlert,
                                                                          Map<String, BlobStoreEntry> attachmentsMap) throws IOException {

        boolean hasIrtSaveAttachment = attachmentsMap.containsKey("IRTSAVE");
        if (!hasIrtSaveAttachment) {
            return;
        }

        BlobStoreEntry irtSaveBlobStoreEntry = attachmentsMap.get("IRTSAVE");
        JsonNode irtSaveAttachment = new ObjectMapper().readTree(irtSaveBlobStoreEntry.getPayload());
        // Only a "Cause" field replaces the alert's error information, and the replacement carries
        // just the error message. If the field holds a JSON null, the default empty string is
        // used.
        if (irtSaveAttachment.has("Cause")) {
            MessageProcessingLogErrorInformation mplErrorInformation = new MessageProcessingLogErrorInformation();
            mplErrorInformation.setErrorMessage(irtSaveAttachment.path("Cause").asString(""));
            cpiMplReceivedAlert.setMessageProcessingLogErrorInformation(mplErrorInformation);
        }

        // The restart payload id is set whenever IRTSAVE exists, whether or not it contained a
        // "Cause".
        cpiMplReceivedAlert.setRestartPayloadAttachmentId(irtSaveBlobStoreEntry.getId());
    }


    /**
     * if there is no inbound payload trying to search it into Run Steps
     */
    private void checkAttachmentWithInboundPayloadAndTryToLoadFromLogRunStepsIfNeeds(
        CpiMplReceivedAlert cpiMplReceivedAlert,
        RequestContext requestContext,
        String organizationId,
        Map<String, BlobStoreEntry> attachmentsMap
    ) {

        // An inbound payload already downloaded as an attachment takes priority, and no run-step
        // lookup is made.
        BlobStoreEntry inboundPayloadAttachment = attachmentsMap.get("inboundPayload");
        if (inboundPayloadAttachment != null) {
            cpiMplReceivedAlert.setFirstTracedPayloadAttachmentId(inboundPayloadAttachment.getId());
            return;
        }

        // Trace payloads are searched only when the log level is exactly "TRACE". The comparison
        // is case-sensitive, so "trace" would skip the search.
        if (!cpiMplReceivedAlert.getMessageProcessingLog().getLogLevel().equals("TRACE")) {
            log.trace(
                String.format(
                    "Couldn't find inbound message payload for mpl with id '%s' because TRACE log level is not enabled.",
                    cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid()
                )
            );
            return;
        }

        MessageProcessingLogRunStep.TraceMessage messagePayload = searchPayloadInLogRunSteps(
            cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid(),
            requestContext
        );

        if (messagePayload == null) {
            log.debug(
                String.format(
                    "Couldn't find inbound message payload for mpl with id '%s'",
                    cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid()
                )
            );
            return;
        }

        // The extension is passed as null so createAlertAttachmentEntry derives it from the trace
        // MIME type. The trace's processing date becomes the attachment creation date, and the
        // entry is not flagged as a data store entry.
        inboundPayloadAttachment = createAlertAttachmentEntry(
            organizationId,
            "inboundPayload",
            messagePayload.getMimeType(),
            null,
            messagePayload.getProcessingDate(),
            false,
            messagePayload.getPayload()
        );

        cpiMplReceivedAlert.setFirstTracedPayloadAttachmentId(inboundPayloadAttachment.getId());
        // Adding the entry to the shared map is what makes it part of the alert's attachments in
        // enrichAttachments.
        attachmentsMap.put("inboundPayload", inboundPayloadAttachment);
    }

    /**
     * Only the first run and its first run step are examined. The result is null when the message
     * has no runs or the first run has no steps; otherwise it is the trace message fetched with
     * its payload.
     */
    private MessageProcessingLogRunStep.TraceMessage searchPayloadInLogRunSteps(String messageId, RequestContext requestContext) {
        List<MessageProcessingLogRun> messageProcessingLogRuns = messageProcessingLogClient.getRunsMetadata(requestContext, messageId);
        if (CollectionUtils.isEmpty(messageProcessingLogRuns)) {
            return null;
        }

        List<MessageProcessingLogRunStep> runSteps = messageProcessingLogClient.getRunSteps(requestContext, messageProcessingLogRuns.get(0).getId());
        if (CollectionUtils.isEmpty(runSteps)) {
            return null;
        }

        MessageProcessingLogRunStep runStep = runSteps.get(0);
        MessageProcessingLogRunStepSearchCriteria runStepSearchCriteria = new MessageProcessingLogRunStepSearchCriteria();
        runStepSearchCriteria.setInitTraceMessagePayload(true);
        return messageProcessingLogClient.getTraceMessage(requestContext, runStepSearchCriteria, runStep);
    }

    /**
     * Each metadata entry is downloaded independently. A failure is logged and only that entry is
     * left out, so other entries still load and this method itself does not throw.
     */
    private Map<String, BlobStoreEntry> downloadAttachments(RequestContext requestContext,
                                                            Map<String, AdditionalPayloadEntry> attachmentsMetadataMap,
                                                            Agent agent) {
        Map<String, BlobStoreEntry> attachments = new HashMap<>();
        for (Map.Entry<String, AdditionalPayloadEntry> entry : attachmentsMetadataMap.entrySet()) {
            try {
                AdditionalPayloadEntry additionalPayloadEntry = entry.getValue();
                byte[] payload = null;
                String extension = null;
                List<MessageRunStepProperty> messageRunStepProperties = null;
                switch (additionalPayloadEntry.getPayloadType()) {
                    // Persisted messages carry no usable extension, so one is derived by
                    // identifying the file type from the downloaded bytes.
                    case PERSISTED_MESSAGE: {
                        payload = messageProcessingLogClient.getPersistedAttachment(requestContext, additionalPayloadEntry.getId());
                        FileType fileType = DocumentHelper.identifyFileType(payload);
                        extension = DocumentHelper.getExtensionByFileType(fileType);

                        break;
                    }
                    // Extension stays null here, so it is derived from the entry's content type in
                    // createAlertAttachmentEntry.
                    case MPL_ATTACHMENT: {
                        payload = messageProcessingLogClient.getAttachment(requestContext, additionalPayloadEntry.getId());
                        break;
                    }
                    case DATA_STORE_ENTRY: {
                        // The cast requires every DATA_STORE_ENTRY item to be a DataStoreEntry. If
                        // one is not, the ClassCastException is caught and that entry is skipped.
                        DataStoreEntryPayload dataStoreEntryPayload = dataStoreEntriesClient.getDataStoreEntryPayload(requestContext, (DataStoreEntry) additionalPayloadEntry);
                        payload = dataStoreEntryPayload.getFullArchive();
                        extension = "zip";
                        break;
                    }
                    default:
                        break;
                }

                // The data store flag is true only for DATA_STORE_ENTRY items, matching the zip
                // archive branch above.
                BlobStoreEntry blobStoreEntry = createAlertAttachmentEntry(
                        agent.getOrganizationId(),
                        entry.getKey(),
                        additionalPayloadEntry.getContentType(),
                        extension,
                        additionalPayloadEntry.getDate(),
                        AdditionalPayloadType.DATA_STORE_ENTRY.equals(additionalPayloadEntry.getPayloadType()),
                        payload
                );
                attachments.put(entry.getKey(), blobStoreEntry);
            } catch (Exception ex) {
                log.warn(
                        String.format("Couldn't load attachment '%s' (id: '%s') for CPI MPL Alert. " +
                                        "Message id: '%s', agent: '%s', organization: %s. " +
                                        "Error message: %s",
                                entry.getKey(),
                                entry.getValue().getId(),
                                entry.getValue().getMessageId(),
                                agent.getSystemId(),
                                agent.getOrganizationId(),
                                ExceptionUtils.getRootCause(ex)));
            }
        }
        return attachments;
    }

    /**
     * Builds an unsaved alert attachment entry. The blob's creation date is the current time,
     * while the source item's own date is kept in the additional data.
     */
    private BlobStoreEntry createAlertAttachmentEntry(String organizationId, String name, String contentType,
                                                      String extension, Date creationDate, boolean dataStoreEntry, byte[] payload) {
        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
        blobStoreEntry.setOrganizationId(organizationId);
        blobStoreEntry.setEntryType(BlobStoreEntryType.ALERT_ATTACHMENT);
        blobStoreEntry.setCreationDate(new Date());
        blobStoreEntry.setPayload(payload);
        BlobStoreEntry.AdditionalData deserializedAdditionalData = new BlobStoreEntry.AdditionalData();
        deserializedAdditionalData.setName(name);
        // The fallback checks the lowercased content type in order xml, json, text. So "text/xml"
        // gives "xml", "application/json" gives "json", "text/plain" gives "txt", and anything
        // else leaves the extension null. A null content type with a null extension throws here.
        if (extension == null) {
            if (contentType.toLowerCase().contains("xml")) {
                extension = "xml";
            } else if (contentType.toLowerCase().contains("json")) {
                extension = "json";
            } else if (contentType.toLowerCase().contains("text")) {
                extension = "txt";
            }
        }
        deserializedAdditionalData.setExtension(extension);
        deserializedAdditionalData.setAttachmentCreationDate(creationDate);
        deserializedAdditionalData.setDataStoreEntry(dataStoreEntry);
        blobStoreEntry.setDeserializedAdditionalData(deserializedAdditionalData);
        // The additional data is serialized after all of its fields are set, so the serialized
        // form carries the name, extension, date and data store flag.
        blobStoreEntry.serializeAdditionalData();
        return blobStoreEntry;
    }
}
