/*
 * Loads alerts by id, by ticket or by search criteria and enriches them before returning them.
 * Each path sets the platform from the alert type, attaches rules loaded in one query, and
 * attaches type-specific metadata with one query per alert category. The single-alert path also
 * loads attachments, builds an XML form of the alert and then clears the attachment payloads.
 * Criteria searches load attachments only on request. A separate method returns one attachment of
 * an alert as text, truncating large bodies.
 */
package com.garravan.irt.dao.service;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.response_parser.DataStoreEntryParser;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.ApiManagementAlertMetadataSearchCriteria;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.CpiAlertMetadataSearchCriteria;
import com.garravan.irt.common.dto.criteria.MetricAlertMetadataSearchCriteria;
import com.garravan.irt.common.dto.criteria.ProAlertMetadataSearchCriteria;
import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.PiAlertPayloadParser;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.dto.AlertAttachment;
import com.garravan.irt.common.model.supporttool.dto.export.AlertDto;
import com.garravan.irt.common.model.util.CpiDtoMapper;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.ApiManagementAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.CpiAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.MetricAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.ProAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.RuleDao;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;

@Slf4j
@Service
@RequiredArgsConstructor
public class AlertSearchService {

    private final RuleDao ruleDao;
    private final AlertDao alertDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ProAlertMetadataDao proAlertMetadataDao;
    private final CpiAlertMetadataDao cpiAlertMetadataDao;
    private final ApiManagementAlertMetadataDao apiManagementAlertMetadataDao;
    private final MetricAlertMetadataDao metricAlertMetadataDao;
    private final RuleSearchService ruleSearchService;

    /**
     * Fails with an exception rather than returning null. The XML is built only after rules,
     * metadata and attachments are set on the alert, and payloads are cleared only after that, so
     * they can appear in the XML without being returned.
     */
    public Alert getAlertById(String alertId, String organizationId, boolean initAttachmentPayloadsInAlertXml) {
        log.debug("#getAlertById(String alertId, String organizationId, boolean initAttachmentPayloadsInAlertXml): {}, {}, {}", alertId, organizationId, initAttachmentPayloadsInAlertXml);

        boolean batchMode = false;

        // A null id raises IllegalStateException before any DAO call is made.
        if (alertId == null) {
            throw new IllegalStateException("Alert Id cannot be null");
        }

        // The lookup takes the organization id as well as the alert id; a null result, for
        // instance when nothing matches this pair, becomes an IllegalArgumentException.
        Alert alert = alertDao.getByIdAndOrganizationId(alertId, organizationId);

        if (alert == null) {
            throw new IllegalArgumentException(String.format("Cannot find alert with id %s", alertId));
        }

        // The batch initializers are reused through singleton lists, and every call here passes
        // batchMode false.
        initPlatform(Collections.singletonList(alert));
        initRulesForAlerts(Collections.singletonList(alert), organizationId, false);

        initAlertMetadata(Collections.singletonList(alert), organizationId, false);

        // Payloads are loaded only when the caller wants them inside the XML.
        initAttachments(Collections.singletonList(alert), organizationId, initAttachmentPayloadsInAlertXml, false);

        // A serialization failure is only logged, and the alert is still returned without XML
        // metadata being set.
        try {
            alert.setAlertMetadataInXmlFormat(
                AlertDto.fromAlert(alert).toXmlDoc(initAttachmentPayloadsInAlertXml)
            );
        } catch (JacksonException ex) {
            log.warn("Couldn't serialize alert metadata to XML :" + ex.getMessage(), ex);
        }

        // clear payloads
        for (BlobStoreEntry alertAttachment : alert.getAttachments()) {
            // Runs after the XML is built, so the returned attachments carry no payload whether or
            // not one was loaded.
            alertAttachment.clearPayload();
        }

        return alert;
    }

    /**
     * Attachments are not loaded here. The ticket lookup takes no organization id, but rules and
     * metadata are searched with the given one.
     */
    public List<Alert> getByTicketId(String ticketId, String organizationId, boolean batchMode) {
        log.debug("#getByTicketId(String ticketId, String organizationId, boolean batchMode): {}, {}, {}", ticketId, organizationId, batchMode);

        List<Alert> alerts = alertDao.getByTicketId(ticketId, batchMode);

        initPlatform(alerts);
        initRulesForAlerts(alerts, organizationId, batchMode);
        initAlertMetadata(alerts, organizationId, batchMode);

        return alerts;
    }

    /**
     * Rules and metadata are always attached. Attachments are added only when the criteria ask for
     * them, and then without payloads.
     */
    public List<Alert> searchAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        log.debug("#searchAlerts: alertSearchCriteria={}, batchMode={}", alertSearchCriteria, batchMode);

        List<Alert> alerts = alertDao.searchByCriteria(alertSearchCriteria, batchMode);

        initPlatform(alerts);
        initRulesForAlerts(alerts, alertSearchCriteria.getOrganizationId(), batchMode);
        initAlertMetadata(alerts, alertSearchCriteria.getOrganizationId(), batchMode);

        if (alertSearchCriteria.isInitAttachments()) {
            initAttachments(alerts, alertSearchCriteria.getOrganizationId(), false, batchMode);
        }

        return alerts;
    }

    /**
     * A null or empty list is a no-op; otherwise each alert's platform is taken from its alert
     * type.
     */
    private void initPlatform(List<Alert> alerts) {
        if (CollectionUtils.isEmpty(alerts)) {
            return;
        }

        alerts.forEach(alert -> alert.setPlatform(alert.getAlertType().getPlatform()));
    }

    /**
     * Same as the four-argument overload with initExternalIntegrations false.
     */
    public void initRulesForAlerts(List<Alert> alerts, String organizationId, boolean batchMode) {
        initRulesForAlerts(alerts, organizationId, false, batchMode);
    }

    public void initRulesForAlerts(List<Alert> alerts, String organizationId, boolean initExternalIntegrations, boolean batchMode) {
        if (CollectionUtils.isEmpty(alerts)) {
            return;
        }

        // set rules to alerts
        Set<String> ruleIdsUsedInSelectedAlerts = Utils.getValuesSet(alerts, Alert::getRuleId);
        // The rule ids are collected into a set, so one query covers all alerts: three alerts
        // sharing two rules query two ids.
        RuleSearchCriteria ruleSearchCriteria = new RuleSearchCriteria(organizationId);
        ruleSearchCriteria.setRuleIds(new ArrayList<>(ruleIdsUsedInSelectedAlerts));

        // Rules are loaded without their test XML.
        List<Rule> rulesUsedInSelectedAlerts = ruleDao.searchByCriteriaWithoutTestXml(ruleSearchCriteria, batchMode);

        Map<String, Rule> rulesUsedInSelectedAlertsMap = Utils.buildIdToObjectMap(rulesUsedInSelectedAlerts, Rule::getId);

        // An alert whose rule id is absent from the result gets a null rule, because Map.get
        // returns null for an unknown key.
        for (Alert alert : alerts) {
            alert.setRule(
                rulesUsedInSelectedAlertsMap.get(alert.getRuleId())
            );
        }

        // External integrations are loaded once per distinct rule, not once per alert.
        if (initExternalIntegrations) {
            for (Rule rule : rulesUsedInSelectedAlerts) {
                ruleSearchService.initExternalIntegrations(rule, false, batchMode);
            }
        }
    }

    /**
     * Sorts alerts into four maps keyed by alert id and runs at most one metadata query per
     * non-empty map. The else-if chain puts each alert into the first category its type matches,
     * and types matching none get no metadata. Each metadata record is linked to its parent alert
     * and set on that alert, so they reference each other.
     */
    public void initAlertMetadata(List<Alert> alerts, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(alerts)) {
            return;
        }

        Map<String, Alert> proAlerts = new HashMap<>();
        Map<String, Alert> cpiAlerts = new HashMap<>();
        Map<String, Alert> apiMgmtAlerts = new HashMap<>();
        Map<String, Alert> cpiMetricAlerts = new HashMap<>();

        alerts.forEach(alert -> {
            if (alert.getAlertType().isProAlert()) {
                proAlerts.put(alert.getId(), alert);
            } else if (alert.getAlertType().isCpiStandardAlert()) {
                cpiAlerts.put(alert.getId(), alert);
            } else if (alert.getAlertType().isApiManagementAlert()) {
                apiMgmtAlerts.put(alert.getId(), alert);
            } else if (alert.getAlertType().isCpiMetricAlert()) {
                cpiMetricAlerts.put(alert.getId(), alert);
            }
        });

        // Skipped when no alert of this category is present, which avoids a query with an empty id
        // list.
        if (!proAlerts.isEmpty()) {
            ProAlertMetadataSearchCriteria searchCriteria = new ProAlertMetadataSearchCriteria(organizationId);
            searchCriteria.setAlertIds(new ArrayList<>(proAlerts.keySet()));

            proAlertMetadataDao.searchByCriteria(searchCriteria, batchMode).forEach(proAlertMetadata -> {
                proAlertMetadata.setParentAlert(proAlerts.get(proAlertMetadata.getAlertId()));
                proAlertMetadata.getParentAlert().setAlertMetadata(proAlertMetadata);
            });
        }

        if (!cpiAlerts.isEmpty()) {
            CpiAlertMetadataSearchCriteria searchCriteria = new CpiAlertMetadataSearchCriteria(organizationId);
            searchCriteria.setAlertIds(new ArrayList<>(cpiAlerts.keySet()));

            cpiAlertMetadataDao.searchByCriteria(searchCriteria, batchMode).forEach(cpiAlertMetadata -> {
                cpiAlertMetadata.setParentAlert(cpiAlerts.get(cpiAlertMetadata.getAlertId()));
                cpiAlertMetadata.getParentAlert().setAlertMetadata(cpiAlertMetadata);
            });
        }

        if (!apiMgmtAlerts.isEmpty()) {
            ApiManagementAlertMetadataSearchCriteria searchCriteria = new ApiManagementAlertMetadataSearchCriteria(organizationId);
            searchCriteria.setAlertIds(new ArrayList<>(apiMgmtAlerts.keySet()));

            apiManagementAlertMetadataDao.searchByCriteria(searchCriteria, batchMode).forEach(apiManagementAlertMetadata -> {
                apiManagementAlertMetadata.setParentAlert(apiMgmtAlerts.get(apiManagementAlertMetadata.getAlertId()));
                apiManagementAlertMetadata.getParentAlert().setAlertMetadata(apiManagementAlertMetadata);
            });
        }

        if (!cpiMetricAlerts.isEmpty()) {
            MetricAlertMetadataSearchCriteria searchCriteria = new MetricAlertMetadataSearchCriteria(organizationId);
            searchCriteria.setAlertIds(new ArrayList<>(cpiMetricAlerts.keySet()));

            metricAlertMetadataDao.searchByCriteria(searchCriteria, batchMode).forEach(metricAlertMetadata -> {
                metricAlertMetadata.setParentAlert(cpiMetricAlerts.get(metricAlertMetadata.getAlertId()));
                metricAlertMetadata.getParentAlert().setAlertMetadata(metricAlertMetadata);
            });
        }
    }

    /**
     * Performs two queries per alert, one for attachment ids and one for the entries. Payloads are
     * loaded only when loadPayloads is true.
     */
    private void initAttachments(List<Alert> alerts, String organizationId, boolean loadPayloads, boolean batchMode) {
        for (Alert alert : alerts) {
            List<String> attachmentIds = alertDao.getAttachmentIdsByAlertId(alert.getId(), batchMode);

            BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
            blobStoreEntrySearchCriteria.setBlobStoreEntryIds(attachmentIds);

            List<BlobStoreEntry> attachments;
            if (loadPayloads) {
                attachments = blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);
            } else {
                attachments = blobStoreEntryDao.searchWithoutPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);
            }
            alert.setAttachments(attachments);

            // Only the first attachment named "inboundMessagePayload" is used, because the loop
            // breaks after setting the inbound message.
            for (BlobStoreEntry attachment : attachments) {
                if ("inboundMessagePayload".equals(attachment.getDeserializedAdditionalData().getName())) {

                    // When entries were loaded without payloads, as searchAlerts requests, the
                    // payload is null and the full entry is fetched by id.
                    BlobStoreEntry inboundMessagePayload = attachment.getPayload() != null
                        ? attachment
                        : blobStoreEntryDao.getById(attachment.getId(), batchMode);
                    inboundMessagePayload.stringifyPayload();
                    String inboundMessagePayloadString = PiAlertPayloadParser.getPayload(inboundMessagePayload.getStringifiedPayload());
                    alert.setInboundMessage(inboundMessagePayloadString);
                    break;
                }
            }
        }
    }

    /**
     * Refuses an attachment id that is not linked to this alert even if the entry exists. Both
     * failures give the caller the same message and differ only in the log.
     */
    public AlertAttachment getAlertAttachmentWithoutPayloadById(String alertId, String attachmentId) {
        log.debug("#getAlertAttachmentWithoutPayloadById(String alertId, String attachmentId): {}, {}", alertId, attachmentId);

        List<String> alertAttachmentIds = alertDao.getAttachmentIdsByAlertId(alertId, false);
        if (alertAttachmentIds == null || !alertAttachmentIds.contains(attachmentId)) {
            log.error("BlobStoreEntry with id " + attachmentId + " isn't an attachment of Alert with id " + alertId);
            throw new IllegalArgumentException("Attachment for Alert with id " + alertId + " wasn't found!");
        }

        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(attachmentId);
        if (blobStoreEntry == null) {
            log.error("BlobStoreEntry with id " + attachmentId + " wasn't found!");
            throw new IllegalArgumentException("Attachment for Alert with id " + alertId + " wasn't found!");
        }

        AlertAttachment alertAttachment = new AlertAttachment();
        alertAttachment.setPayloadId(blobStoreEntry.getId());
        alertAttachment.setDataStoreEntry(blobStoreEntry.getDeserializedAdditionalData().isDataStoreEntry());

        // A data store entry is parsed from the decompressed payload. Its body is decoded as UTF-8
        // and its headers are mapped to run-step properties.
        if (alertAttachment.isDataStoreEntry()) {
            DataStoreEntryPayload dataStoreEntryPayload = DataStoreEntryParser.parseDataStoreEntryPayload(blobStoreEntry.getDecompressedPayload());

            String body = new String(dataStoreEntryPayload.getBody(), StandardCharsets.UTF_8);
            // Compares the decoded string's character count with MEGABYTE_IN_BYTES. A body longer
            // than that is passed to IrtUtils.truncateWhenUTF8 with the same limit and flagged as
            // truncated.
            if (body.length() > BlobStoreEntry.MEGABYTE_IN_BYTES) {
                String truncatedPayload = IrtUtils.truncateWhenUTF8(body, BlobStoreEntry.MEGABYTE_IN_BYTES);
                alertAttachment.setTruncated(true);
                alertAttachment.setStringifiedPayload(truncatedPayload);
            } else {
                alertAttachment.setTruncated(false);
                alertAttachment.setStringifiedPayload(body);
            }

            alertAttachment.setMessageHeaders(
                CpiDtoMapper.INSTANCE.messageRunStepPropertiesToRunStepProperties(
                    dataStoreEntryPayload.getHeaders()
                )
            );
        } else {
            // Other entries are stringified and truncated by the entry itself, and the truncation
            // flag is copied from it.
            blobStoreEntry.strigifyAndTruncatePayload();
            alertAttachment.setTruncated(blobStoreEntry.isTruncated());
            alertAttachment.setStringifiedPayload(blobStoreEntry.getStringifiedPayload());
        }

        return alertAttachment;
    }
}
