/*
 * Builds a ZIP archive of B2B trading-agreement content, read through clients and tracked-object
 * services in the context of a source agent. For each agreement, the core builder gathers the
 * agreement JSON, its B2B scenarios, the MIG and MAG versions they reference, the linked
 * templates, company, subsidiary and partner profiles, and all system types. Every item goes into
 * one shared file-name-to-bytes map, and each agreement gets a DEP file listing the items it
 * depends on. When the target agent has a B2B purpose, or an archiving override is enabled, the
 * agreement and scenario JSON are enriched before they are written. Missing MIG or MAG references
 * from all agreements are reported together in one exception, and no archive is produced in that
 * case. A second entry point swaps selected auxiliary objects into an existing archive.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.Parameter;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.progress.NoOpProgressLogger;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.b2b.ArchivingOverride;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b.AgreementAndB2BScenarioPayloadEnricher.EnricherParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Spring service with no mutable state of its own. Each public call creates its own content map,
 * DEP lists and missing-reference collector, so separate calls share only the injected
 * collaborators.
 */
@Service
@Slf4j
public class AgreementsArchiveBuilder {

    /**
     * Substring looked for in the "errorCode" field of a server-error body. It separates a MIG or
     * MAG version that can no longer be fetched from other server failures.
     */
    private static final String FAILED_TO_FETCH_ERROR_CODE_MARKER = "FAILED_TO_FETCH";

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final RequestContextCreationService requestContextCreationService;
    private final B2BScenarioClient b2bScenarioClient;
    private final AgreementTemplateClient agreementTemplateClient;
    /**
     * Used once per archive build to read every system type as a raw JSON array.
     */
    private final TpmInfrastructureClient infrastructureClient;
    private final MigClient migClient;
    private final MagClient magClient;

    /**
     * The mapper registered as "jsonObjectMapper". It reads AggregatedTpmObject payloads and
     * writes the DEP lists as JSON.
     */
    private final ObjectMapper jsonMapper;

    public AgreementsArchiveBuilder(
        TrackedObjectDao trackedObjectDao,
        TrackedObjectSearchService trackedObjectSearchService,
        TrackedObjectModelInitializationService trackedObjectModelInitializationService,
        RequestContextCreationService requestContextCreationService,
        B2BScenarioClient b2bScenarioClient,
        AgreementTemplateClient agreementTemplateClient,
        TpmInfrastructureClient infrastructureClient,
        MigClient migClient,
        MagClient magClient,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.trackedObjectModelInitializationService = trackedObjectModelInitializationService;
        this.requestContextCreationService = requestContextCreationService;
        this.b2bScenarioClient = b2bScenarioClient;
        this.agreementTemplateClient = agreementTemplateClient;
        this.infrastructureClient = infrastructureClient;
        this.migClient = migClient;
        this.magClient = magClient;
        this.jsonMapper = jsonMapper;
    }

    /**
     * Entry point for a running transport: source and target agents come from the process's start
     * request, and the core builder runs with batch mode off.
     */
    public byte[] buildAgreementsArchive(List<TrackedObject> agreements,
                                         TransportProcess transportProcess,
                                         ArchivingOverride archivingOverride) {
        log.debug("#buildAgreementsArchive, agreements size: {}, archivingOverride: {}", agreements.size(), archivingOverride);
        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        // The transport process itself is passed as the ProgressLogger, so per-agreement progress
        // lines and result syncs go to it.
        return buildAgreementsArchive(agreements, transportProcess, sourceAgent, targetAgent, archivingOverride, false);
    }

    /**
     * Entry point for callers without a transport process. Progress messages go to a
     * NoOpProgressLogger, and batch mode is off.
     */
    public byte[] buildAgreementsArchive(List<TrackedObject> agreements,
                                         Agent sourceAgent,
                                         Agent targetAgent,
                                         ArchivingOverride archivingOverride) {
        log.debug(
            "#buildAgreementsArchive, agreements size: {}, sourceAgent = {}, targetAgent = {}, archivingOverride: {}",
            agreements.size(), sourceAgent, targetAgent, archivingOverride);
        return buildAgreementsArchive(agreements, new NoOpProgressLogger(), sourceAgent, targetAgent, archivingOverride, false);
    }

    /**
     * Core builder that handles the agreements in list order and zips the combined map at the end.
     * An empty agreement list still fetches system types and yields a valid ZIP with no entries.
     * The archiving override is dereferenced unconditionally, so it must not be null.
     */
    private byte[] buildAgreementsArchive(List<TrackedObject> agreements,
                                          ProgressLogger progressLogger,
                                          Agent sourceAgent,
                                          Agent targetAgent,
                                          ArchivingOverride archivingOverride,
                                          boolean batchMode) {

        // All remote reads below use this context, so scenarios, MIGs, MAGs and templates are read
        // as the source agent sees them.
        RequestContext requestContext = requestContextCreationService.createRequestContext(sourceAgent);

        // The purpose comes from the target agent. A null purpose turns off purpose-based system
        // matching and the enricher's purpose update.
        Agent.B2BPurpose landscapePurpose = targetAgent.getDeserializedAdditionalData().getB2bPurpose();

        // System types are fetched once per build instead of once per agreement, and the parsed
        // array is reused for every agreement's DEP list.
        String allSystemTypesAsRawPayload = infrastructureClient.getAllSystemTypesAsRawPayload(requestContext);
        JSONArray allSystemTypesJsonArray = new JSONArray(allSystemTypesAsRawPayload);

        // One map is shared by all agreements, so a file with the same name (for example a MIG
        // used by two agreements) is stored once and the last put wins. Because it is a HashMap,
        // the ZIP entry order is not defined.
        Map<String, byte[]> fileNameToContentMap = new HashMap<>();

        // Deferring missing-reference failures lets one build report every dangling MIG or MAG
        // across all agreements, instead of stopping at the first.
        MissingIntegrationAdvisoryReferenceCollector missingReferenceCollector = new MissingIntegrationAdvisoryReferenceCollector();

        for (TrackedObject agreement : agreements) {
            // The payload entry must be initialised before getPayloadEntry is read below and in
            // handleChildObject.
            trackedObjectModelInitializationService.initPayload(agreement, batchMode);
            // Per-agreement dependency list. Unlike the file map it is not shared, so each
            // agreement's DEP file names everything it needs, even files first written for an
            // earlier agreement.
            List<DepFileItem> depFileItems = new ArrayList<>();

            // The payload bytes are decoded as UTF-8, matching the charset used when the JSON
            // files are written.
            JSONObject agreementJsonObject = new JSONObject(new String(agreement.getPayloadEntry().getDecompressedPayload(), StandardCharsets.UTF_8));
            // The external version id names both the agreement JSON and its DEP file.
            String agreementVersionId = agreement.getExternalVersionId();

            // Kept as a mutable JSONObject because the enricher may change it in place before it
            // is serialised further down.
            JSONObject b2bScenariosJsonObject = b2bScenarioClient.getB2BScenariosForAgreementAsJsonObject(
                requestContext,
                agreementVersionId
            );
            // The agreement is passed as the referencing object, so any missing MIG or MAG is
            // reported against this agreement's display name.
            addMigsAndMags(fileNameToContentMap, depFileItems, missingReferenceCollector, b2bScenariosJsonObject, requestContext, agreement);

            // Only non-deleted children of the listed types are returned, with the latest object
            // kept in each group. Scenario children are requested but skipped in
            // handleChildObject.
            List<TrackedObject> childObjects =
                trackedObjectSearchService.
                    getNotDeletedChildObjectsByIdsAndObjectTypesAndKeepLatestObjectsInEachGroup(
                        Collections.singletonList(agreement.getId()),
                        Arrays.asList(
                            TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE,
                            TrackedObjectType.CLOUD_COMPANY_PROFILE,
                            TrackedObjectType.CLOUD_SUBSIDIARY,
                            TrackedObjectType.CLOUD_TRADING_PARTNER,
                            TrackedObjectType.CLOUD_COMMUNICATION_PARTNER,
                            TrackedObjectType.CLOUD_B2B_SCENARIO
                        ), batchMode
                    );

            EnricherParameters enricherParameters = new EnricherParameters();
            // When any communication partner is linked, that partner's systems drive the
            // partner-side enrichment and the trading partner's systems are ignored for it;
            // otherwise the reverse applies.
            boolean linkedWithCommunicationPartner = childObjects.stream()
                .anyMatch(trackedObject -> trackedObject.getObjectType() == TrackedObjectType.CLOUD_COMMUNICATION_PARTNER);

            enricherParameters.setLinkedWithCommunicationPartner(linkedWithCommunicationPartner);

            // Besides adding files, each call may fill enricherParameters with matched systems and
            // channels, so this loop must finish before the enricher runs below.
            for (TrackedObject childObject : childObjects) {
                handleChildObject(
                    fileNameToContentMap,
                    depFileItems,
                    childObject,
                    requestContext,
                    enricherParameters,
                    agreementJsonObject,
                    landscapePurpose,
                    linkedWithCommunicationPartner,
                    missingReferenceCollector,
                    batchMode);
            }

            // Runs per agreement: the map entries are rewritten with the same content, and this
            // agreement's DEP gains one SYSTEM_TYPE item per system type.
            addSystemTypes(fileNameToContentMap, depFileItems, allSystemTypesJsonArray);

            // The enricher is created only when at least one of its two operations will run. The
            // purpose update and the archiving override are applied independently, in that order.
            if (landscapePurpose != null || archivingOverride.enableArchivingControl()) {
                AgreementAndB2BScenarioPayloadEnricher agreementAndB2BScenarioPayloadEnricher =
                    new AgreementAndB2BScenarioPayloadEnricher(enricherParameters, archivingOverride);
                if (landscapePurpose != null) {
                    progressLogger.logProgress("Use TPM Purpose '%s' to update Agreement and B2B Scenario with corresponding objects"
                        .formatted(landscapePurpose.getTitle()));
                    agreementAndB2BScenarioPayloadEnricher.updateElementsRelatedToTpmPurpose(
                        agreementJsonObject,
                        b2bScenariosJsonObject,
                        childObjects
                    );
                }
                if (archivingOverride.enableArchivingControl()) {
                    progressLogger.logProgress("Apply archiving override: enforceSender=%s, enforceReceiver=%s".formatted(
                        archivingOverride.enforceSenderPayloadArchiving(),
                        archivingOverride.enforceReceiverPayloadArchiving()));
                    agreementAndB2BScenarioPayloadEnricher.applyArchivingOverride(b2bScenariosJsonObject);
                }
            }

            // Written after enrichment, so the archive holds the modified scenario JSON. The file
            // is named by the agreement's B2B scenario details id, not by its version id.
            fileNameToContentMap.put("B2BScenarioDetails/%s.JSON".formatted(agreement.getDeserializedAdditionalData().getB2bScenarioDetailsId()),
                b2bScenariosJsonObject.toString().getBytes(StandardCharsets.UTF_8));
            depFileItems.add(new DepFileItem(agreement.getDeserializedAdditionalData().getB2bScenarioDetailsId(), "B2B_SCENARIO"));

            // The agreement JSON is written after any purpose update, so changes made by the
            // enricher end up in the archive.
            fileNameToContentMap.put("TradingPartnerAgreementV2/%s.JSON".formatted(agreementVersionId),
                agreementJsonObject.toString().getBytes(StandardCharsets.UTF_8));
            depFileItems.add(new DepFileItem(agreementVersionId, "TRADING_PARTNER_AGREEMENT_V2"));

            // The DEP file is a JSON array with one id/artifactType pair per dependency, in the
            // order the items were added. Duplicates such as repeated system types are kept.
            byte[] depFilesPayload = serializeDepFileItems(depFileItems);
            fileNameToContentMap.put("TradingPartnerAgreementV2/%s.DEP".formatted(agreementVersionId), depFilesPayload);

            // The count is the number of DEP items for this agreement, which can exceed the number
            // of distinct files it contributed.
            progressLogger.logProgress("%d files were handled for agreement '%s'".formatted(depFileItems.size(), agreement.getDisplayedName()));
            progressLogger.syncResult();
        }
        // Checked only after every agreement has been handled, so the exception lists all missing
        // references. The archive is never built when any reference is missing.
        if (!missingReferenceCollector.isEmpty()) {
            throw new MissingIntegrationAdvisoryReferenceException(
                missingReferenceCollector.buildSingleLineMessage(),
                missingReferenceCollector.buildMultiLineMessage()
            );
        }

        return buildArchive(fileNameToContentMap);
    }

    /**
     * Adds one child object's files and DEP items according to its type. The replacement path
     * passes null for enricherParameters, agreementJsonObject, landscapePurpose and
     * linkedWithCommunicationPartner. linkedWithCommunicationPartner is a boxed Boolean so that a
     * null value skips both partner branches.
     */
    private void handleChildObject(
        Map<String, byte[]> fileNameToContentMap,
        List<DepFileItem> depFileItems,
        TrackedObject childObject,
        RequestContext requestContext,
        EnricherParameters enricherParameters,
        JSONObject agreementJsonObject,
        Agent.B2BPurpose landscapePurpose,
        Boolean linkedWithCommunicationPartner,
        MissingIntegrationAdvisoryReferenceCollector missingReferenceCollector,
        boolean batchMode
    ) {
        trackedObjectModelInitializationService.initPayload(childObject, batchMode);
        byte[] decompressedPayload = childObject.getPayloadEntry().getDecompressedPayload();
        switch (childObject.getObjectType()) {
            // An agreement template contributes three things: its raw payload, the B2B scenarios
            // fetched for that template version and its scenario details id, and the MIGs and MAGs
            // those scenarios reference.
            case CLOUD_AGREEMENT_TEMPLATE -> {
                fileNameToContentMap.put("AgreementTemplateV2/%s.JSON".formatted(childObject.getExternalVersionId()),
                    decompressedPayload);
                depFileItems.add(new DepFileItem(childObject.getExternalVersionId(), "AGREEMENT_TEMPLATE_V2"));

                String payload = agreementTemplateClient.getB2BScenariosForAgreementTemplateAsRawPayload(
                    requestContext,
                    childObject.getExternalVersionId(),
                    childObject.getDeserializedAdditionalData().getB2bScenarioDetailsId()
                );
                fileNameToContentMap.put("B2BScenarioDetails/%s.JSON".formatted(childObject.getDeserializedAdditionalData().getB2bScenarioDetailsId()),
                    payload.getBytes(StandardCharsets.UTF_8));
                depFileItems.add(new DepFileItem(childObject.getDeserializedAdditionalData().getB2bScenarioDetailsId(), "B2B_SCENARIO"));
                // The raw scenario payload is parsed again here only to scan it for MIG and MAG
                // ids. Missing references are charged to the template.
                addMigsAndMags(fileNameToContentMap, depFileItems, missingReferenceCollector, new JSONObject(payload), requestContext, childObject);
            }
            // The stored payload is an aggregated object. Only its details raw payload becomes the
            // Company file, named by the tracked object's name. Its systems, identifiers,
            // parameters, channels and configuration are written as separate files.
            case CLOUD_COMPANY_PROFILE -> {
                AggregatedTpmObject aggregatedTpmObject = deserializeAggregatedTpmObject(decompressedPayload);
                byte[] payload = aggregatedTpmObject.getTpmObjectDetails().getRawPayload().getBytes(StandardCharsets.UTF_8);
                fileNameToContentMap.put("Company/%s.JSON".formatted(childObject.getName()),
                    payload);
                depFileItems.add(new DepFileItem(childObject.getName(), "COMPANY"));
                addEntriesFromAggregatedTpmObject(fileNameToContentMap, depFileItems, childObject, aggregatedTpmObject, "COMPANY");
                // Returns early when enricherParameters is null, so in the replacement path this
                // only adds files.
                handleCompanyOrSubsidiarySystemParameters(enricherParameters, aggregatedTpmObject, agreementJsonObject, landscapePurpose);
            }
            case CLOUD_SUBSIDIARY -> {
                AggregatedTpmObject aggregatedTpmObject = deserializeAggregatedTpmObject(decompressedPayload);
                byte[] payload = aggregatedTpmObject.getTpmObjectDetails().getRawPayload().getBytes(StandardCharsets.UTF_8);
                fileNameToContentMap.put("Subsidiary/%s.JSON".formatted(childObject.getName()),
                    payload);
                depFileItems.add(new DepFileItem(childObject.getName(), "SUBSIDIARY"));
                addEntriesFromAggregatedTpmObject(fileNameToContentMap, depFileItems, childObject, aggregatedTpmObject, "SUBSIDIARY");
                handleCompanyOrSubsidiarySystemParameters(enricherParameters, aggregatedTpmObject, agreementJsonObject, landscapePurpose);
            }
            case CLOUD_TRADING_PARTNER -> {
                AggregatedTpmObject aggregatedTpmObject = deserializeAggregatedTpmObject(decompressedPayload);
                byte[] payload = aggregatedTpmObject.getTpmObjectDetails().getRawPayload().getBytes(StandardCharsets.UTF_8);
                fileNameToContentMap.put("TradingPartner/%s.JSON".formatted(childObject.getName()),
                    payload);
                depFileItems.add(new DepFileItem(childObject.getName(), "TRADING_PARTNER"));
                addEntriesFromAggregatedTpmObject(fileNameToContentMap, depFileItems, childObject, aggregatedTpmObject, "TRADING_PARTNER");
                // Boolean.FALSE.equals is false both for TRUE and for null, so trading-partner
                // systems feed the enrichment only when the agreement has no linked communication
                // partner.
                if (Boolean.FALSE.equals(linkedWithCommunicationPartner)) {
                    handlePartnerProfileSystemParameters(enricherParameters, aggregatedTpmObject, agreementJsonObject, landscapePurpose);
                }
            }
            case CLOUD_COMMUNICATION_PARTNER -> {
                AggregatedTpmObject aggregatedTpmObject = deserializeAggregatedTpmObject(decompressedPayload);
                byte[] payload = aggregatedTpmObject.getTpmObjectDetails().getRawPayload().getBytes(StandardCharsets.UTF_8);
                fileNameToContentMap.put("Communication_Partner/%s.JSON".formatted(childObject.getName()),
                    payload);
                depFileItems.add(new DepFileItem(childObject.getName(), "COMMUNICATION_PARTNER"));
                addEntriesFromAggregatedTpmObject(fileNameToContentMap, depFileItems, childObject, aggregatedTpmObject, "COMMUNICATION_PARTNER");
                // The converse of the trading-partner branch: a communication partner drives
                // partner-side matching only when the flag is exactly TRUE.
                if (Boolean.TRUE.equals(linkedWithCommunicationPartner)) {
                    handlePartnerProfileSystemParameters(enricherParameters, aggregatedTpmObject, agreementJsonObject, landscapePurpose);
                }
            }
            // Scenario content is taken from the B2B scenario client calls instead, so the tracked
            // scenario child adds nothing here.
            case CLOUD_B2B_SCENARIO -> {
            } //ignore
            // Reached only by types outside the six handled above, for example an unexpected type
            // in the replacement id list.
            default -> throw new IllegalArgumentException("Unsupported tracked object type: " + childObject.getObjectType());
        }
    }

    /**
     * Rebuilds an existing archive so that files produced from the given tracked objects replace
     * entries with the same name. All other entries are copied unchanged. With an empty id list,
     * the input array is returned as is and no remote call is made.
     */
    public byte[] replaceB2BAuxiliaryObjects(TransportProcess transportProcess,
                                             List<String> b2bAuxiliaryTrackedObjectIdUsedForReplacement,
                                             byte[] existingArchive) {
        boolean batchMode = false;
        if (b2bAuxiliaryTrackedObjectIdUsedForReplacement.isEmpty()) {
            return existingArchive;
        }
        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        RequestContext sourceRequestContext = requestContextCreationService.createRequestContext(sourceAgent);

        // The search is limited to the source agent's organization and agent, to the given ids,
        // and to non-deleted objects. Ids that match nothing are silently left out.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(sourceAgent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(sourceAgent.getId());
        trackedObjectSearchCriteria.setTrackedObjectIds(b2bAuxiliaryTrackedObjectIdUsedForReplacement);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> b2bAuxiliaryObjectForReplacement = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
        Map<String, byte[]> fileNameToContentMap = new HashMap<>();

        List<DepFileItem> depFileItems = new ArrayList<>();
        MissingIntegrationAdvisoryReferenceCollector missingReferenceCollector = new MissingIntegrationAdvisoryReferenceCollector();

        for (TrackedObject b2bAuxiliaryObject : b2bAuxiliaryObjectForReplacement) {
            // The null arguments disable purpose and partner enrichment, so objects are written
            // from their stored payloads and fetched scenarios only.
            handleChildObject(
                fileNameToContentMap,
                depFileItems,
                b2bAuxiliaryObject,
                sourceRequestContext,
                null,
                null,
                null,
                null,
                missingReferenceCollector,
                false
            );
            // Logs each replaced object with its revision, so the process log shows which revision
            // came from the other transport.
            transportProcess.logProgress("%s (revision %d) taken from another transport is added in the archive"
                .formatted(b2bAuxiliaryObject.getDisplayedName(), b2bAuxiliaryObject.getRevision()));
        }
        // As in the full build, any missing MIG or MAG aborts the replacement before the archive
        // is touched.
        if (!missingReferenceCollector.isEmpty()) {
            throw new MissingIntegrationAdvisoryReferenceException(
                missingReferenceCollector.buildSingleLineMessage(),
                missingReferenceCollector.buildMultiLineMessage()
            );
        }
        return replaceFilesInArchive(existingArchive, fileNameToContentMap);
    }

    /**
     * Fetches each MIG and MAG version referenced by the scenarios, unless a file with that name
     * is already in the map. A server error whose body carries the failed-to-fetch code is
     * recorded as a missing reference. Any other server error is rethrown, and errors of other
     * types are not caught here.
     */
    private void addMigsAndMags(Map<String, byte[]> fileNameToContentMap,
                                List<DepFileItem> depFileItems,
                                MissingIntegrationAdvisoryReferenceCollector missingReferenceCollector,
                                JSONObject b2bScenariosJsonObject,
                                RequestContext requestContext,
                                TrackedObject referencingObject) {
        // LinkedHashSet removes ids repeated across business transactions while keeping first-seen
        // order, so the DEP items come out in scenario order.
        Set<String> migVersions = new LinkedHashSet<>();
        Set<String> magVersions = new LinkedHashSet<>();
        collectMigsAndMags(migVersions, magVersions, b2bScenariosJsonObject);
        for (String migVersion : migVersions) {
            String migFileName = "Mig/%s.JSON".formatted(migVersion);
            // The map doubles as a cache across agreements and templates: an already present file
            // is not fetched again, but it is still listed in this DEP below.
            if (!fileNameToContentMap.containsKey(migFileName)) {
                try {
                    String migPayload = migClient.getMigVersionInfoById(requestContext, migVersion);
                    fileNameToContentMap.put(migFileName, migPayload.getBytes(StandardCharsets.UTF_8));
                } catch (HttpServerErrorException ex) {
                    if (isFailedToFetchError(ex.getResponseBodyAsString())) {
                        log.warn("MIG version '{}' referenced by '{}' no longer exists on the Integration Suite: {}",
                            migVersion, referencingObject.getDisplayedName(), ex.getMessage());
                        missingReferenceCollector.recordMissingReference(
                            referencingObject.getObjectType(),
                            referencingObject.getDisplayedName(),
                            TrackedObjectType.CLOUD_MIG,
                            migVersion
                        );
                        // Skipping the DEP item keeps the DEP list from naming a file that was
                        // never written.
                        continue;
                    }
                    // Any other server error ends the whole build.
                    throw ex;
                }
            }
            // Reached both after a fetch and when the file was already in the map.
            depFileItems.add(new DepFileItem(migVersion, "MIG"));
        }
        // Same fetch, cache and missing-reference handling as for MIGs, applied to mapping
        // versions.
        for (String magVersion : magVersions) {
            String magFileName = "Mag/%s.JSON".formatted(magVersion);
            if (!fileNameToContentMap.containsKey(magFileName)) {
                try {
                    String magPayload = magClient.getMagVersionInfoById(requestContext, magVersion);
                    fileNameToContentMap.put(magFileName, magPayload.getBytes(StandardCharsets.UTF_8));
                } catch (HttpServerErrorException ex) {
                    if (isFailedToFetchError(ex.getResponseBodyAsString())) {
                        log.warn("MAG version '{}' referenced by '{}' no longer exists on the Integration Suite: {}",
                            magVersion, referencingObject.getDisplayedName(), ex.getMessage());
                        missingReferenceCollector.recordMissingReference(
                            referencingObject.getObjectType(),
                            referencingObject.getDisplayedName(),
                            TrackedObjectType.CLOUD_MAG,
                            magVersion
                        );
                        // The DEP entry is skipped for the same reason as with MIGs.
                        continue;
                    }
                    throw ex;
                }
            }
            depFileItems.add(new DepFileItem(magVersion, "MAG"));
        }
    }

    /**
     * Returns true when the body parses as a JSON object whose "errorCode" contains the marker.
     * For example, an errorCode of "XYZ_FAILED_TO_FETCH" matches. optString yields an empty string
     * for an absent field, which gives false. A body that is not JSON goes to the catch and also
     * gives false, so the caller rethrows.
     */
    static boolean isFailedToFetchError(String errorResponseBody) {
        try {
            JSONObject errorJson = new JSONObject(errorResponseBody);
            String errorCode = errorJson.optString("errorCode");
            return errorCode.contains(FAILED_TO_FETCH_ERROR_CODE_MARKER);
        } catch (Exception parsingError) {
            log.warn("Could not parse the Integration Suite error response to check its error code (treating it as a non-deletion error): body='{}', cause={}",
                errorResponseBody, parsingError.getMessage());
            return false;
        }
    }

    /**
     * Walks every business transaction, but reads only the first activity of each. The
     * BusinessTransactions array, at least one activity per transaction, and the
     * SENDER_INTERCHANGE, RECEIVER_INTERCHANGE and MAPPING property maps must all be present;
     * otherwise getJSONArray or getJSONObject throws JSONException.
     */
    private void collectMigsAndMags(Set<String> migVersions, Set<String> magVersions, JSONObject b2bScenariosJsonObject) {
        JSONArray businessTransactions = b2bScenariosJsonObject.getJSONArray("BusinessTransactions");
        for (int i = 0; i < businessTransactions.length(); i++) {
            JSONObject businessTransaction = businessTransactions.getJSONObject(i);
            JSONObject businessTransactionActivity = businessTransaction.getJSONArray("BusinessTransactionActivities")
                .getJSONObject(0);
            JSONObject choreographyPropertiesMap = businessTransactionActivity.getJSONObject("ChoreographyProperties").getJSONObject("Properties");
            JSONObject senderInterchangeProperties = choreographyPropertiesMap.getJSONObject("SENDER_INTERCHANGE").getJSONObject("Properties");
            // The MIGGUID key only acts as a flag. The id collected is the ObjectGUID value from
            // the same properties map.
            if (senderInterchangeProperties.has("MIGGUID")) {
                String objectGUID = senderInterchangeProperties.optString("ObjectGUID");
                // An absent or empty ObjectGUID gives an empty string and is skipped, so no
                // "Mig/.JSON" file is requested.
                if (StringUtils.isNotEmpty(objectGUID)) {
                    migVersions.add(objectGUID);
                }
            }
            JSONObject receiverInterchangeProperties = choreographyPropertiesMap.getJSONObject("RECEIVER_INTERCHANGE").getJSONObject("Properties");
            if (receiverInterchangeProperties.has("MIGGUID")) {
                String objectGUID = receiverInterchangeProperties.optString("ObjectGUID");
                if (StringUtils.isNotEmpty(objectGUID)) {
                    migVersions.add(objectGUID);
                }
            }
            JSONObject mappingInterchangeProperties = choreographyPropertiesMap.getJSONObject("MAPPING").getJSONObject("Properties");
            // The mapping side works the same way, but flags MAGs with the MAGGUID key.
            if (mappingInterchangeProperties.has("MAGGUID")) {
                String objectGUID = mappingInterchangeProperties.optString("ObjectGUID");
                if (StringUtils.isNotEmpty(objectGUID)) {
                    magVersions.add(objectGUID);
                }
            }
        }
    }

    /**
     * Writes each system, identifier and parameter as its own file, adding ParentId (the owning
     * tracked object's name) and ParentArtifactType to its raw JSON. Channels instead get the id
     * of their system as parent, with type SYSTEM_INSTANCE. Each raw payload must parse as a JSON
     * object.
     */
    private void addEntriesFromAggregatedTpmObject(Map<String, byte[]> fileNameToContentMap,
                                                   List<DepFileItem> depFileItems,
                                                   TrackedObject childObject,
                                                   AggregatedTpmObject aggregatedTpmObject,
                                                   String parentArtifactType) {
        for (com.garravan.integration.tpm.entity.trading.System system : aggregatedTpmObject.getSystems()) {
            JSONObject systemJsonObject = new JSONObject(system.getRawPayload());
            systemJsonObject.put("ParentId", childObject.getName());
            systemJsonObject.put("ParentArtifactType", parentArtifactType);

            fileNameToContentMap.put(
                "SystemInstance/%s.JSON".formatted(system.getId()),
                systemJsonObject.toString().getBytes(StandardCharsets.UTF_8)
            );
            depFileItems.add(new DepFileItem(system.getId(), "SYSTEM_INSTANCE"));
        }

        for (Identifier identifier : aggregatedTpmObject.getIdentifiers()) {
            JSONObject identifierJsonObject = new JSONObject(identifier.getRawPayload());
            identifierJsonObject.put("ParentId", childObject.getName());
            identifierJsonObject.put("ParentArtifactType", parentArtifactType);

            fileNameToContentMap.put(
                "Identifier/%s.JSON".formatted(identifier.getId()),
                identifierJsonObject.toString().getBytes(StandardCharsets.UTF_8)
            );
            depFileItems.add(new DepFileItem(identifier.getId(), "IDENTIFIER"));
        }

        for (Parameter parameter : aggregatedTpmObject.getParameters()) {
            JSONObject parameterJsonObject = new JSONObject(parameter.getRawPayload());
            parameterJsonObject.put("ParentId", childObject.getName());
            parameterJsonObject.put("ParentArtifactType", parentArtifactType);

            fileNameToContentMap.put(
                "Parameters/%s.JSON".formatted(parameter.getId()),
                parameterJsonObject.toString().getBytes(StandardCharsets.UTF_8)
            );
            depFileItems.add(new DepFileItem(parameter.getId(), "PARAMETERS"));
        }

        // Channels are grouped by system id in the aggregated object, and that key becomes the
        // channel's parent id.
        for (Map.Entry<String, List<Channel>> entry : aggregatedTpmObject.getSystemIdToChannels().entrySet()) {
            String systemId = entry.getKey();
            for (Channel channel : entry.getValue()) {
                JSONObject channelJsonObject = new JSONObject(channel.getRawPayload());
                channelJsonObject.put("ParentId", systemId);
                channelJsonObject.put("ParentArtifactType", "SYSTEM_INSTANCE");

                fileNameToContentMap.put(
                    "CommunicationChannelTemplate/%s.JSON".formatted(channel.getId()),
                    channelJsonObject.toString().getBytes(StandardCharsets.UTF_8)
                );
                depFileItems.add(new DepFileItem(channel.getId(), "COMMUNICATION_CHANNEL_TEMPLATE"));
            }
        }

        // A profile configuration is optional. When present, its folder and DEP type depend on
        // whether the owner is on the company side or the partner side.
        if (aggregatedTpmObject.getProfileConfiguration() != null) {
            switch (childObject.getObjectType()) {
                case CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY -> {
                    fileNameToContentMap.put(
                        "CompanyProfileConfiguration/%s.JSON".formatted(aggregatedTpmObject.getProfileConfiguration().getId()),
                        aggregatedTpmObject.getProfileConfiguration().getRawPayload().getBytes(StandardCharsets.UTF_8)
                    );
                    depFileItems.add(new DepFileItem(aggregatedTpmObject.getProfileConfiguration().getId(), "COMPANY_PROFILE_CONFIG"));
                }
                case CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER -> {
                    fileNameToContentMap.put(
                        "PartnerProfileConfiguration/%s.JSON".formatted(aggregatedTpmObject.getProfileConfiguration().getId()),
                        aggregatedTpmObject.getProfileConfiguration().getRawPayload().getBytes(StandardCharsets.UTF_8)
                    );
                    depFileItems.add(new DepFileItem(aggregatedTpmObject.getProfileConfiguration().getId(), "PARTNER_PROFILE_CONFIG"));
                }
                default -> {
                    // other object types are ignored
                }
            }
        }
    }

    /**
     * Finds, among this company's or subsidiary's systems, the one matching the target purpose,
     * and stores it with its channels for the enricher. Does nothing in the replacement path. A
     * company and a subsidiary of the same agreement both call this, so a later successful match
     * overwrites an earlier one.
     */
    private void handleCompanyOrSubsidiarySystemParameters(
        EnricherParameters enricherParameters,
        AggregatedTpmObject aggregatedTpmObject,
        JSONObject agreementJsonObject,
        Agent.B2BPurpose landscapePurpose) {
        if (enricherParameters == null) return;

        // The system the agreement currently points to on the company side. It is used only to
        // break ties between several systems with the target purpose.
        String sourceSystemId = getCompanyOrSubsidiarySystemId(agreementJsonObject);
        com.garravan.integration.tpm.entity.trading.System sourceSystem = findSourceSystem(aggregatedTpmObject, sourceSystemId);

        resolveTargetSystem(aggregatedTpmObject.getSystems(), landscapePurpose, sourceSystem)
            .ifPresent(
                targetSystem -> {
                    enricherParameters.setCompanyOrSubsidiarySystemRelatedToLandscapePurpose(targetSystem);
                    // Can be null when the target system has no channel list in the map.
                    enricherParameters.setCompanyOrSubsidiaryChannelsRelatedToLandscapePurpose(
                        aggregatedTpmObject.getSystemIdToChannels().get(targetSystem.getId())
                    );
                }
            );
    }

    /**
     * Partner-side counterpart of the company matching. On a match, it also records every channel
     * id of the partner, taken from all its systems, as the source channel ids.
     */
    private void handlePartnerProfileSystemParameters(
        EnricherParameters enricherParameters,
        AggregatedTpmObject aggregatedTpmObject,
        JSONObject agreementJsonObject,
        Agent.B2BPurpose landscapePurpose) {
        if (enricherParameters == null) return;

        // Reads the system id from CommunicationPartnerData or TradingPartnerDetails, depending on
        // which partner kind the agreement links.
        String sourceSystemId =
            getPartnerProfileSystemId(agreementJsonObject, enricherParameters.isLinkedWithCommunicationPartner());
        com.garravan.integration.tpm.entity.trading.System sourceSystem = findSourceSystem(aggregatedTpmObject, sourceSystemId);

        resolveTargetSystem(aggregatedTpmObject.getSystems(), landscapePurpose, sourceSystem)
            .ifPresent(
                targetSystem -> {
                    enricherParameters.setPartnerProfileSystemRelatedToLandscapePurpose(targetSystem);
                    enricherParameters.setPartnerProfileChannelsRelatedToLandscapePurpose(
                        aggregatedTpmObject.getSystemIdToChannels().get(targetSystem.getId())
                    );
                    enricherParameters.setPartnerProfileSourceChannelIds(collectChannelIds(aggregatedTpmObject));
                }
            );
    }

    /**
     * Flattens the channels of all systems into one id set, so a channel id repeated under two
     * systems appears once.
     */
    private Set<String> collectChannelIds(AggregatedTpmObject aggregatedTpmObject) {
        return aggregatedTpmObject.getSystemIdToChannels().values().stream()
            .flatMap(List::stream)
            .map(Channel::getId)
            .collect(Collectors.toSet());
    }

    /**
     * Follows CompanyData, SystemInstance, Properties, Id. A missing step at any level yields null
     * instead of throwing.
     */
    private String getCompanyOrSubsidiarySystemId(JSONObject agreementJsonObject) {
        return Optional.ofNullable(agreementJsonObject.optJSONObject("CompanyData"))
            .map(o -> o.optJSONObject("SystemInstance"))
            .map(o -> o.optJSONObject("Properties"))
            .map(p -> p.optString("Id", null))
            .orElse(null);
    }

    /**
     * Same lookup for the partner side, but through IdForSystemInstance, under the partner block
     * chosen by the flag.
     */
    private String getPartnerProfileSystemId(
        JSONObject agreementJsonObject,
        boolean isLinkedWithCommunicationPartner) {
        return Optional.ofNullable(
                agreementJsonObject.optJSONObject(
                    isLinkedWithCommunicationPartner ? "CommunicationPartnerData" : "TradingPartnerDetails"))
            .map(o -> o.optJSONObject("IdForSystemInstance"))
            .map(o -> o.optJSONObject("Properties"))
            .map(p -> p.optString("Id", null))
            .orElse(null);
    }

    /**
     * Returns the first system whose id equals the agreement's reference, or null when the id is
     * null or no system matches.
     */
    private com.garravan.integration.tpm.entity.trading.System findSourceSystem(
        AggregatedTpmObject aggregatedTpmObject,
        String sourceSystemId) {
        if (sourceSystemId == null) return null;
        return aggregatedTpmObject.getSystems().stream()
            .filter(system -> sourceSystemId.equals(system.getId()))
            .findFirst()
            .orElse(null);
    }

    /**
     * Narrows the candidates step by step: first by purpose title, then by the source system's
     * type, then by normalized name. Any step that leaves one candidate decides the match, and
     * zero or unresolved ambiguity gives empty. Example with source "ERP Prod" of type X and
     * candidates "ERP Test" and "CRM Test" of type X: both pass type, the names normalize to "ERP"
     * and "CRM", and "ERP Test" is chosen.
     */
    private Optional<com.garravan.integration.tpm.entity.trading.System> resolveTargetSystem(
        List<com.garravan.integration.tpm.entity.trading.System> allSystems,
        Agent.B2BPurpose landscapePurpose,
        com.garravan.integration.tpm.entity.trading.System sourceSystem) {
        if (landscapePurpose == null) return Optional.empty();

        List<com.garravan.integration.tpm.entity.trading.System> systemsFilteredByPurpose = allSystems.stream()
            .filter(s -> landscapePurpose.getTitle().equals(s.getPurpose()))
            .toList();

        if (systemsFilteredByPurpose.isEmpty()) {
            return Optional.empty();
        }
        // A single purpose match wins even if its type differs from the source system's, or no
        // source system was found.
        if (systemsFilteredByPurpose.size() == 1) {
            return Optional.of(systemsFilteredByPurpose.get(0));
        }
        // Several systems share the purpose, but without a source system type there is nothing to
        // break the tie with.
        if (sourceSystem == null || sourceSystem.getSystemType() == null) return Optional.empty();

        List<com.garravan.integration.tpm.entity.trading.System> systemsFilteredBySystemType = systemsFilteredByPurpose.stream()
            .filter(s -> sourceSystem.getSystemType().equals(s.getSystemType()))
            .toList();

        if (systemsFilteredBySystemType.isEmpty()) {
            return Optional.empty();
        }
        if (systemsFilteredBySystemType.size() == 1) {
            return Optional.of(systemsFilteredBySystemType.get(0));
        }

        String sourceBaseName = normalizeSystemName(sourceSystem.getName());
        List<com.garravan.integration.tpm.entity.trading.System> systemsFilteredBySystemName = systemsFilteredBySystemType.stream()
            .filter(s -> sourceBaseName.equals(normalizeSystemName(s.getName())))
            .toList();

        // Two or more candidates with the same base name stay ambiguous, so no system is chosen.
        if (systemsFilteredBySystemName.size() == 1) {
            return Optional.of(systemsFilteredBySystemName.get(0));
        }
        return Optional.empty();
    }

    /**
     * Trims the name and drops a final space-separated DEV, TEST or PROD token in any letter case,
     * so "ERP Dev" and "ERP PROD" both become "ERP". Names without a space, or with another final
     * token such as "ERP Sandbox", are returned trimmed. Blank or null input is returned
     * unchanged.
     */
    private String normalizeSystemName(String name) {
        if (StringUtils.isBlank(name)) return name;
        String trimmedSystemName = name.trim();
        int lastSpaceIndex = trimmedSystemName.lastIndexOf(' ');
        if (lastSpaceIndex < 0) {
            return trimmedSystemName;
        }
        String lastToken = trimmedSystemName.substring(lastSpaceIndex + 1).toUpperCase(Locale.ROOT);
        return Set.of("DEV", "TEST", "PROD").contains(lastToken)
            ? trimmedSystemName.substring(0, lastSpaceIndex)
            : trimmedSystemName;
    }

    /**
     * Each system type becomes a file named by its "id". getString throws JSONException if an
     * element has no id.
     */
    private void addSystemTypes(Map<String, byte[]> fileNameToContentMap,
                                List<DepFileItem> depFileItems,
                                JSONArray allSystemTypesJsonArray) {
        for (int i = 0; i < allSystemTypesJsonArray.length(); i++) {
            JSONObject systemType = allSystemTypesJsonArray.getJSONObject(i);
            byte[] payload = systemType.toString().getBytes(StandardCharsets.UTF_8);
            fileNameToContentMap.put("SystemType/%s.JSON".formatted(systemType.getString("id")), payload);
            depFileItems.add(new DepFileItem(systemType.getString("id"), "SYSTEM_TYPE"));
        }
    }

    /**
     * Failures are wrapped in ApplicationException, so a malformed child payload stops the whole
     * archive build.
     */
    private AggregatedTpmObject deserializeAggregatedTpmObject(byte[] decompressedPayload) {
        try {
            return jsonMapper.readValue(decompressedPayload, AggregatedTpmObject.class);
        } catch (JacksonException e) {
            throw new ApplicationException("Can't deserialize AggregatedTpmObject: ", e);
        }
    }

    /**
     * Wrapped the same way, so a serialization failure stops the build of the whole archive.
     */
    private byte[] serializeDepFileItems(List<DepFileItem> depFileItems) {
        try {
            return jsonMapper.writeValueAsBytes(depFileItems);
        } catch (JacksonException e) {
            throw new ApplicationException("Can't serialize depFilesPayload: ", e);
        }
    }

    /**
     * Writes every map entry as one ZIP entry, in HashMap iteration order.
     */
    private byte[] buildArchive(Map<String, byte[]> fileNameToContentMap) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Closing the ZIP stream writes the central directory, so the bytes are read only
            // after the try-with-resources block ends; reading them earlier would give an
            // incomplete archive.
            try (ZipOutputStream zos = new ZipOutputStream(baos)) {
                for (Map.Entry<String, byte[]> e : fileNameToContentMap.entrySet()) {
                    addFile(zos, e.getKey(), e.getValue());
                }
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new ApplicationException("Can't build archive: ", e);
        }
    }

    /**
     * Copies every existing entry whose name is not a replacement key, then appends all
     * replacement files, including ones with no earlier counterpart. Names must match exactly.
     * Copied entries get a new ZipEntry with the name only, so other entry metadata is not carried
     * over.
     */
    private byte[] replaceFilesInArchive(byte[] existingArchive,
                                         Map<String, byte[]> fileNameToContentMap) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(existingArchive));
                 ZipOutputStream zos = new ZipOutputStream(baos)) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    if (fileNameToContentMap.containsKey(entryName)) {
                        continue;
                    }
                    zos.putNextEntry(new ZipEntry(entryName));
                    // transferTo reads only up to the end of the current entry, so each copied
                    // entry keeps its own content.
                    zis.transferTo(zos);
                    zos.closeEntry();
                }
                for (Map.Entry<String, byte[]> e : fileNameToContentMap.entrySet()) {
                    zos.putNextEntry(new ZipEntry(e.getKey()));
                    zos.write(e.getValue());
                    zos.closeEntry();
                }
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new ApplicationException("Can't replace files in archive", e);
        }
    }

    /**
     * Null or empty content still produces an entry, with no data.
     */
    private void addFile(ZipOutputStream zos, String entryName, byte[] content) throws IOException {
        ZipEntry ze = new ZipEntry(entryName);
        zos.putNextEntry(ze);
        if (content != null && content.length > 0) {
            zos.write(content);
        }
        zos.closeEntry();
    }

    /**
     * One dependency line in a DEP file: an artifact id and its artifact type, serialized as a
     * pair by the JSON mapper.
     */
    private record DepFileItem(String id, String artifactType) {
    }
}
