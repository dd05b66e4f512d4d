/*
 * Sends an alert's notifications to the HTTP webhook and email integrations configured on its
 * rule, and records one result per integration handled. The main path loads the alert's stored
 * attachments with their payloads. It then either marks the alert for manual notification or runs
 * every integration, stores the results in the alert's additional data and saves the alert through
 * AlertDao. testIntegrations runs the same senders against the rule's test XML instead of a stored
 * alert, and saves nothing. Send failures are caught inside sendEmail,
 * sendPostRequestToExternalSystem and processEmailIntegration and returned as ERROR results.
 */
package com.garravan.irt.monitoring.alert.handler;

import com.garravan.commons.Assert;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Alert.ExternalIntegrationResult;
import com.garravan.irt.common.model.supporttool.Alert.ExternalIntegrationResult.ExternalIntegrationResultStatus;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.NotificationsStatus;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.Rule.WebHookAttachmentType;
import com.garravan.irt.common.model.supporttool.dto.export.AlertDto;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.domain.Attachment;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.mail.MailProperties;
import com.garravan.irt.service.mail.UrlEmailManager;
import com.garravan.irt.service.supporttool.RuleEvaluator;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;

@Service
@Slf4j
public class ExternalIntegrationProcessor {

    private final AlertDao alertDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MailPropertiesService mailPropertiesService;
    private final HttpClientsFactory httpClientsFactory;
    /**
     * Base URL injected from the report.url property; it is passed to RuleEvaluator when building
     * the subject and message for both integration types.
     */
    private final String serverUrl;
    /**
     * Created once from the factory in the constructor and shared by every email send of this
     * bean.
     */
    private final EmailSender emailSender;
    /**
     * Used per email to choose the SMTP URL creator from the recipient and content type.
     */
    private final UrlEmailManager urlEmailManager;

    public ExternalIntegrationProcessor(
        AlertDao alertDao,
        BlobStoreEntryDao blobStoreEntryDao,
        MailPropertiesService mailPropertiesService,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
        @Value("${report.url}") String serverUrl,
        EmailSenderFactory emailSenderFactory
    ) {
        this.alertDao = alertDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.mailPropertiesService = mailPropertiesService;
        this.httpClientsFactory = httpClientsFactory;
        this.serverUrl = serverUrl;
        this.emailSender = emailSenderFactory.createEmailSender();
        this.urlEmailManager = new UrlEmailManager();
    }

    /**
     * Delegates with the manual flag false, so automatic runs respect the rule's
     * do-not-send-automatically setting.
     */
    @Transactional
    public void processExternalIntegrations(Alert alert) throws Exception {
        processExternalIntegrationsWithSendNotificationsManuallyFlag(alert, false);
    }

    @Transactional
    public void processExternalIntegrationsWithSendNotificationsManuallyFlag(
        Alert alert,
        boolean sendNotificationsManually
    ) throws Exception {
        log.debug("#processExternalIntegrations: alertId={}, sendNotificationsManually={}", alert.getId(), sendNotificationsManually);
        // Every DAO call in this method passes batchMode false.
        boolean batchMode = false;
        Rule rule = alert.getRule();
        // With no integrations, the alert is marked as not sent and saved straight away, and its
        // attachments are never loaded.
        if (CollectionUtils.isEmpty(rule.getExternalIntegrations())) {
            log.debug("No external integrations were found for alert {}.", alert.getId());
            alert.setNotificationsStatus(NotificationsStatus.NOTIFICATIONS_WERE_NOT_SENT);
            alertDao.update(alert, batchMode);
            return;
        }

        // Attachment ids are looked up first and then fetched with payloads, scoped to the alert's
        // organization. They are set on the alert so that AlertDto.fromAlert carries them into
        // both senders.
        List<String> attachmentIds = alertDao.getAttachmentIdsByAlertId(alert.getId(), batchMode);
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(alert.getOrganizationId());
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(attachmentIds);
        alert.setAttachments(blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode));

        // An explicit manual send overrides the rule's block: with the block on and the flag
        // false, nothing is sent and the alert is marked as requiring manual notification.
        if (rule.isDoNotSendNotificationsAutomatically() && !sendNotificationsManually) {
            alert.setNotificationsStatus(NotificationsStatus.REQUIRES_MANUAL_NOTIFICATION);
        } else {
            List<ExternalIntegrationResult> externalIntegrationResults = new ArrayList<>();
            // Results follow the rule's integration order. A fresh AlertDto is built for each
            // integration because processHttpsIntegration may replace the DTO's attachment list.
            // Integration types other than HTTP and EMAIL match no case and add no result.
            for (ExternalIntegration externalIntegration : rule.getExternalIntegrations()) {
                switch (externalIntegration.getIntegrationType()) {
                    case HTTP:
                        externalIntegrationResults.add(
                            processHttpsIntegration(externalIntegration, AlertDto.fromAlert(alert), rule, alert.getDeserializedAdditionalData().getAgentId())
                        );
                        break;
                    case EMAIL:
                        externalIntegrationResults.add(
                            processEmailIntegration(externalIntegration, AlertDto.fromAlert(alert), rule, alert.getDeserializedAdditionalData().getAgentId())
                        );
                        break;
                }
            }

            // Replaces any earlier results. The alert's serialized additional data is refreshed
            // before the update so that it holds the new results.
            alert.getDeserializedAdditionalData().setExternalIntegrationResults(externalIntegrationResults);
            alert.serializeAdditionalData();
            // Marked as sent even when some of the results have ERROR status.
            alert.setNotificationsStatus(NotificationsStatus.NOTIFICATIONS_WERE_SENT);
        }
        alertDao.update(alert, batchMode);
    }

    /**
     * Mutates the passed rule: its integration list is cut down to the requested type.
     * Assert.notEmpty then rejects a rule that has none of that type, with a message naming the
     * type.
     */
    public List<ExternalIntegrationResult> testIntegrations(Rule rule, Consumer consumer, ExternalIntegrationType integrationType) throws Exception {
        log.debug("#testIntegrations(Rule rule, Consumer consumer, ExternalIntegrationType integrationType): {}, {}, {}", rule, consumer, integrationType);

        rule.setExternalIntegrations(
            ListUtils.select(rule.getExternalIntegrations(), integration -> integration.getIntegrationType().equals(integrationType))
        );

        Assert.notEmpty(
            rule.getExternalIntegrations(),
            String.format("Rule must have at least one %s integration", integrationType.getName())
        );

        List<ExternalIntegrationResult> results = new ArrayList<>();
        // Payloads in the test XML are Base64 text and are decoded into original payloads, because
        // the multipart and email paths send raw bytes. A blank payload leaves the original
        // payload unset.
        AlertDto alertDto = AlertDto.fromXmlDoc(rule.getTestXml());
        for (AlertDto.Attachment alertDtoAttachment : alertDto.getAttachments()) {
            if (StringUtils.isNotBlank(alertDtoAttachment.getPayload())) {
                alertDtoAttachment.setOriginalPayload(Base64.getDecoder().decode(alertDtoAttachment.getPayload()));
            }
        }

        for (ExternalIntegration externalIntegration : rule.getExternalIntegrations()) {
            // Switches on the requested type rather than each integration's own type; after the
            // filtering above, the two are equal.
            switch (integrationType) {
                case HTTP:
                    results.add(processHttpsIntegration(externalIntegration, alertDto, rule, consumer.getAgentId()));
                    break;
                case EMAIL:
                    results.add(processEmailIntegration(externalIntegration, alertDto, rule, consumer.getAgentId()));
                    break;
                // Only HTTP and EMAIL can be tested; any other requested type throws here.
                default:
                    throw new IllegalArgumentException("Unexpected integration type: " + integrationType);
            }
        }
        return results;
    }

    private ExternalIntegrationResult processEmailIntegration(
        ExternalIntegration externalIntegration,
        AlertDto alertDto,
        Rule rule,
        String agentId
    ) throws JacksonException {
        // The alert XML is rendered with the false flag; its bytes also become the
        // alert-metadata.xml email attachment.
        String alertXml = alertDto.toXmlDoc(false);
        List<AlertDto.Attachment> attachmentsToSend = filterAttachmentsToSend(alertDto, rule);
        RuleEvaluator.ConversionResult conversionResult = RuleEvaluator.buildSubjectAndMessage(rule, alertXml, serverUrl, agentId);
        MailProperties mailProperties = mailPropertiesService.getMailProperties();
        // Exceptions from XML rendering, subject building or loading mail properties happen before
        // this try and propagate to the caller. Failures from here on become an ERROR result.
        try {
            mailProperties.setEmailTo(externalIntegration.getDeserializedAdditionalData().getEmail());
            return sendEmail(
                externalIntegration,
                mailProperties,
                conversionResult.getSubject(),
                conversionResult.getMessage(),
                alertXml.getBytes(StandardCharsets.UTF_8),
                rule,
                attachmentsToSend
            );
        } catch (Exception ex) {
            // Builds the same ERROR result shape as sendEmail, but takes the raw exception message
            // rather than ExceptionUtils.getMessage.
            log.error("It's not possible to process Email Integration: ", ex);
            ExternalIntegrationResult externalIntegrationResult = new ExternalIntegrationResult();
            externalIntegrationResult.setExternalIntegrationId(externalIntegration.getId());
            externalIntegrationResult.setIntegrationType(ExternalIntegrationType.EMAIL);
            externalIntegrationResult.setEmail(externalIntegration.getDeserializedAdditionalData().getEmail());
            externalIntegrationResult.setCreationDate(new Date());
            externalIntegrationResult.setStatus(ExternalIntegrationResultStatus.ERROR);
            externalIntegrationResult.setErrorMessage(ex.getMessage());
            return externalIntegrationResult;
        }
    }

    private ExternalIntegrationResult processHttpsIntegration(
        ExternalIntegration externalIntegration,
        AlertDto alertDto,
        Rule rule,
        String agentId
    ) throws JacksonException {
        String alertXml;
        // The rule's webhook attachment type decides both how the JSON is rendered and how the
        // POST body is built.
        WebHookAttachmentType webHookAttachmentType = rule.getDeserializedAdditionalData().getWebHookAttachmentType();
        List<AlertDto.Attachment> attachmentsToSend = filterAttachmentsToSend(alertDto, rule);
        // For BASE64_STRING, the DTO's attachments are replaced by the filtered list so that the
        // XML and JSON carry only the selected attachments. For other types, the filtered
        // attachments travel as separate binary parts.
        if (WebHookAttachmentType.BASE64_STRING.equals(webHookAttachmentType)) {
            alertDto.setAttachments(attachmentsToSend);
            alertXml = alertDto.toXmlDoc(true);
        } else {
            alertXml = alertDto.toXmlDoc(false);
        }

        RuleEvaluator.ConversionResult conversionResult = RuleEvaluator.buildSubjectAndMessage(rule, alertXml, serverUrl, agentId);
        // The evaluated message is stored on the DTO so that it appears in the JSON body.
        alertDto.setNotificationMessage(conversionResult.getMessage());
        // The first flag is true only for BASE64_STRING, matching the XML rendering choice above.
        String jsonDoc =
            alertDto.toJsonDoc(WebHookAttachmentType.BASE64_STRING.equals(webHookAttachmentType), true);
        return sendPostRequestToExternalSystem(externalIntegration, jsonDoc, webHookAttachmentType, attachmentsToSend);
    }

    /**
     * Returns every attachment when the rule says to send all of them. Otherwise it keeps those
     * whose name is in the rule's attachment names: with attachments "trace" and "dump" and names
     * ["dump"], only "dump" is kept.
     */
    private List<AlertDto.Attachment> filterAttachmentsToSend(AlertDto alertDto, Rule rule) {
        if (rule.getDeserializedAdditionalData().isSendAllAttachments()) {
            return alertDto.getAttachments();
        } else {
            return alertDto.getAttachments().stream()
                .filter(alertAttachment -> rule.getDeserializedAdditionalData().getAttachmentNames().contains(alertAttachment.getName()))
                .toList();
        }
    }

    private ExternalIntegrationResult sendPostRequestToExternalSystem(
        ExternalIntegration externalIntegration,
        String jsonDoc,
        WebHookAttachmentType webHookAttachmentType,
        List<AlertDto.Attachment> alertAttachments
    ) {
        // The result is filled with id, type, URL and date before the attempt, so even a failed
        // send returns identifying data.
        String urlString = externalIntegration.getDeserializedAdditionalData().getUrl();
        ExternalIntegrationResult externalIntegrationResult = new ExternalIntegrationResult();
        externalIntegrationResult.setExternalIntegrationId(externalIntegration.getId());
        externalIntegrationResult.setIntegrationType(ExternalIntegrationType.HTTP);
        externalIntegrationResult.setUrl(urlString);
        externalIntegrationResult.setCreationDate(new Date());
        try {
            // A malformed URL throws URISyntaxException here, which the catch below turns into an
            // ERROR result.
            URI url = new URI(urlString);
            HttpClient client = httpClientsFactory.createHttpClient();
            HttpPost request = new HttpPost(url);

            // A null attachment type throws NullPointerException in this switch and also ends as
            // an ERROR result.
            switch (webHookAttachmentType) {
                case MULTIPART_FORM_DATA:
                    MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                    entityBuilder.setMode(HttpMultipartMode.LEGACY);
                    // Each attachment becomes a binary part keyed by its name and carrying its
                    // file name with extension. The JSON metadata is added last as the
                    // "alert-metadata" part.
                    for (AlertDto.Attachment alertAttachment : alertAttachments) {
                        entityBuilder.addBinaryBody(
                            alertAttachment.getName(),
                            alertAttachment.getOriginalPayload(),
                            ContentType.DEFAULT_BINARY,
                            alertAttachment.getFileNameWithExtension()
                        );
                    }
                    entityBuilder.addTextBody("alert-metadata", jsonDoc, ContentType.APPLICATION_JSON);
                    request.setEntity(entityBuilder.build());
                    break;
                case BASE64_STRING:
                    // The whole alert, with embedded Base64 attachments, is sent as a JSON string
                    // body.
                    request.setEntity(new StringEntity(jsonDoc, ContentType.APPLICATION_JSON));
                    request.setHeader("Content-type", "application/json");
                    request.setHeader("Accept", "application/json");
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected WebHookAttachmentType " + webHookAttachmentType);
            }

            // The basic auth header encodes "username:decryptedPassword" in UTF-8 and Base64. For
            // example, user "ops" with password "pw" gives "Basic b3BzOnB3". A decryption failure
            // is caught below as an ERROR result.
            if (externalIntegration.getDeserializedAdditionalData().isBasicAuth()) {
                Header authHeader = new BasicHeader(
                    "Authorization",
                    String.format("Basic %s", Base64.getEncoder().encodeToString(String.format("%s:%s", externalIntegration.getDeserializedAdditionalData().getUsername(), GarravanCipher.create().decrypt(externalIntegration.getDeserializedAdditionalData().getPassword())).getBytes(StandardCharsets.UTF_8)))
                );
                request.setHeader(authHeader);
            }

            log.debug("trying to send POST request to {}. Body: {}", urlString, request.getEntity());
            // The handler writes into the captured result and returns null. Any 2xx code counts as
            // success; otherwise the code and reason are recorded, for example 404 gives "Status
            // code: 404. Not Found".
            client.execute(request, response -> {
                int statusCode = response.getCode();
                externalIntegrationResult.setStatusCode(statusCode);
                if (statusCode >= 200 && statusCode <= 299) {
                    log.debug("POST request to {} was sent. Status code: {}", urlString, statusCode);
                    externalIntegrationResult.setStatus(ExternalIntegrationResultStatus.SUCCESS);
                } else {
                    log.debug("POST request to {} failed with status code: {}", urlString, statusCode);
                    externalIntegrationResult.setStatus(ExternalIntegrationResultStatus.ERROR);
                    externalIntegrationResult.setErrorMessage(String.format("Status code: %d. %s", statusCode, response.getReasonPhrase()));
                }
                return null;
            });
        } catch (Exception ex) {
            // Any failure, whether URL parsing, client creation, decryption or I/O, yields ERROR
            // with the message in ExceptionUtils form, the simple class name followed by the
            // message.
            log.error(String.format("POST request to %s failed with error", urlString), ex);
            externalIntegrationResult.setStatus(ExternalIntegrationResultStatus.ERROR);
            externalIntegrationResult.setErrorMessage(ExceptionUtils.getMessage(ex));
        }
        return externalIntegrationResult;
    }

    private ExternalIntegrationResult sendEmail(
        ExternalIntegration externalIntegration,
        MailProperties mailProperties,
        String subject,
        String emailBody,
        byte[] alertMetadataXml,
        Rule rule,
        List<AlertDto.Attachment> alertAttachments
    ) {
        // The result is pre-filled so that both outcomes share id, type, address and date. SUCCESS
        // is set only when sendEmail returns without throwing.
        String toEmail = externalIntegration.getDeserializedAdditionalData().getEmail();
        ExternalIntegrationResult externalIntegrationResult = new ExternalIntegrationResult();
        externalIntegrationResult.setExternalIntegrationId(externalIntegration.getId());
        externalIntegrationResult.setIntegrationType(ExternalIntegrationType.EMAIL);
        externalIntegrationResult.setEmail(toEmail);
        externalIntegrationResult.setCreationDate(new Date());
        try {
            MailSendRequest mailSendRequest = prepareMailSendRequest(toEmail, mailProperties, subject, emailBody, alertMetadataXml, rule, alertAttachments);
            emailSender.sendEmail(mailSendRequest);
            externalIntegrationResult.setStatus(ExternalIntegrationResultStatus.SUCCESS);
            log.debug(String.format("Email to %s was sent", toEmail));
        } catch (Exception e) {
            log.error(String.format("Can't send email to %s", toEmail), e);
            externalIntegrationResult.setStatus(ExternalIntegrationResultStatus.ERROR);
            externalIntegrationResult.setErrorMessage(ExceptionUtils.getMessage(e));
        }

        return externalIntegrationResult;
    }

    private MailSendRequest prepareMailSendRequest(
        String toEmail,
        MailProperties mailProperties,
        String subject,
        String emailBody,
        byte[] alertMetadataXml,
        Rule rule,
        List<AlertDto.Attachment> alertAttachments
    ) {
        // The SMTP URL creator is chosen from the recipient and content type, so both must be set
        // on the request before that step.
        MailSendRequest mailSendRequest = new MailSendRequest();
        mailSendRequest.setMailProperties(mailProperties);
        mailSendRequest.setEmailBody(emailBody);
        mailSendRequest.setEmailTo(toEmail);
        mailSendRequest.setCheckEmailTo(true);
        // A rule without a content type gets the default MIME type from Rule.ContentType.
        mailSendRequest.setTypeOfContent(Rule.ContentType.getMimeTypeWithDefaultIfNull(rule.getDeserializedAdditionalData().getContentType()));
        mailSendRequest.setSmtpUrlCreator(urlEmailManager.defineSmtpUrlCreator(mailSendRequest.getEmailTo(), mailSendRequest.getTypeOfContent()));

        // Attachments with extension exactly "xml" are typed application/xml; all others,
        // including "XML", become application/octet-stream.
        List<Attachment> attachments = alertAttachments.stream()
            .map(alertAttachment -> {
                Attachment mailAttachment = new Attachment();
                String type = alertAttachment.getExtension().equals("xml")
                    ? "application/xml"
                    : "application/octet-stream";
                mailAttachment.setType(type);
                mailAttachment.setFileNameWithExtension(alertAttachment.getFileNameWithExtension());
                mailAttachment.setOriginalPayload(alertAttachment.getOriginalPayload());
                return mailAttachment;
            })
            .collect(Collectors.toList());
        mailSendRequest.setAttachments(attachments);

        // When present, the alert metadata XML is appended as alert-metadata.xml after the rule's
        // attachments. processEmailIntegration always passes the rendered alert XML bytes here.
        if (alertMetadataXml != null && alertMetadataXml.length > 0) {
            Attachment attachment = new Attachment();
            attachment.setFileNameWithExtension("alert-metadata.xml");
            attachment.setOriginalPayload(alertMetadataXml);
            attachment.setType("application/xml");
            attachments.add(attachment);
        }

        Map<String, String> headers = new HashMap<>();
        // Criticality above 2 marks the email high priority: criticality 3 adds X-Priority 1,
        // while criticality 2 does not.
        if (rule.getCriticality() > 2) {
            headers.put("X-Priority", "1");
        }
        // The subject travels as a header. A null or blank subject is stored as an empty string.
        headers.put("subject", StringUtils.isBlank(subject) ? "" : subject);
        mailSendRequest.setHeaders(headers);
        return mailSendRequest;
    }
}
