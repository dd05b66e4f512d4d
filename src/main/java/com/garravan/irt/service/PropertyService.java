/*
 * Reads, writes and validates per-organization properties, and sends a test email using the
 * configured mail settings. Reads go through the mapper or the DAO, which also takes a default
 * value, and replace password values with a stub before returning them. addOrUpdate is the bulk
 * path: in one transaction it validates cron and alert-retention values, splits entries into
 * inserts and updates against the names already stored, encrypts "pwd" properties, keeps stored
 * passwords when the stub comes back, and evicts the OpenAI client cache when the key or model is
 * submitted. testEmail reports success or an error message instead of throwing.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.model.AlertsRetentionConfig;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.monitoring.jobs.AlertsCleanerJob;
import com.garravan.irt.rest.dto.TestEmailDto;
import com.garravan.irt.rest.dto.TestEmailResponseDto;
import com.garravan.irt.service.mail.MailProperties;
import com.garravan.irt.service.mail.UrlEmailManager;
import com.garravan.irt.service.openai.OpenAiClientCacheEvictor;
import com.garravan.irt.testing.testcase.result.cleaner.TestingResultsCleanerJob;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class PropertyService implements PropertyServiceFacade {

    /**
     * Names whose values must form a valid Quartz cron expression after normalization; a value
     * that normalizes to blank is accepted.
     */
    private static final List<String> CRON_EXPRESSION_PROPERTIES = Arrays.asList(
        "schedulerCron",
        TestingResultsCleanerJob.CRON_EXPRESSION_PROPERTY,
        AlertsCleanerJob.CRON_EXPRESSION_PROPERTY,
        "resultNotificationCron",
        "supportToolAlertsHandlerTask",
        "supportToolReprocessingTask"
    );

    private static final String EMAIL_SUBJECT = "Test Email from Example Ltd";
    private static final String EMAIL_BODY = "This is a routine test email from Example Ltd to ensure email system communicates correctly.\n\nRegards,\nExample Ltd Team";

    private final PropertyDao propertyDao;
    private final PropertyMapper propertyMapper;
    /**
     * Second mapper bean selected by qualifier; addOrUpdate does all its reads and writes through
     * it, as does batchUpdate, while the other single-property methods use propertyMapper.
     */
    private final PropertyMapper batchPropertyMapper;
    private final UrlEmailManager urlEmailManager;
    private final MailPropertiesService mailPropertiesService;
    private final EmailSender emailSender;
    /**
     * May be null when no evictor bean is available, which is why addOrUpdate checks it before
     * use.
     */
    private final OpenAiClientCacheEvictor openAiClientCacheEvictor;

    public PropertyService(
        PropertyDao propertyDao,
        PropertyMapper propertyMapper,
        @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper,
        MailPropertiesService mailPropertiesService,
        EmailSenderFactory emailSenderFactory,
        @Nullable OpenAiClientCacheEvictor openAiClientCacheEvictor
    ) {
        this.propertyDao = propertyDao;
        this.propertyMapper = propertyMapper;
        this.batchPropertyMapper = batchPropertyMapper;
        // The sender is created once here and reused by every testEmail call; the URL manager is
        // constructed directly rather than injected.
        this.emailSender = emailSenderFactory.createEmailSender();
        this.urlEmailManager = new UrlEmailManager();
        this.mailPropertiesService = mailPropertiesService;
        this.openAiClientCacheEvictor = openAiClientCacheEvictor;
    }

    public Property getByOrganizationIdAndName(String organizationId, String name) {
        log.debug("#getByOrganizationIdAndName(String organizationId, String name): {}, {}", organizationId, name);
        Property property = propertyMapper.getByOrganizationIdAndName(organizationId, name);
        // Password-type values are swapped for a stub before the property leaves the service, so
        // callers never see the stored value; addOrUpdate treats the stub coming back as
        // "unchanged".
        Property.replacePasswordPropertyByStub(property);
        return property;
    }

    @Override
    public Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue) {
        log.debug("#getByOrganizationIdAndName(String organizationId, String name, String defaultValue): {}, {}, {}", organizationId, name, defaultValue);
        // The default value is handed to the DAO, and the stub replacement is applied to whatever
        // property it returns.
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, name, defaultValue, false);
        Property.replacePasswordPropertyByStub(property);
        return property;
    }

    public List<Property> getByOrganizationIdAndNames(String organizationId, List<String> names) {
        log.debug("#getByOrganizationIdAndNames(String organizationId, List<String> names): {}, {}", organizationId, names);
        List<Property> properties = propertyMapper.getByOrganizationIdAndNames(organizationId, names);
        Property.replacePasswordPropertiesByStub(properties);
        return properties;
    }

    public void update(Property property) {
        log.debug("#update(Property property): {}", property);
        propertyMapper.update(property);
    }

    public void batchUpdate(Property property) {
        log.debug("#batchUpdate(Property property): {}", property);
        batchPropertyMapper.update(property);
    }

    public void insert(Property property) {
        log.debug("#insert(Property property): {}", property);
        propertyMapper.insert(property);
    }

    /**
     * Builds the property from the three values and inserts it through propertyMapper with no
     * validation or encryption step.
     */
    public void insert(String organizationId, String name, String value) {
        log.debug("#insert(String organizationId, String name, String value): {}, {}, {}", organizationId, name, value);
        Property property = new Property(organizationId, name, value);
        propertyMapper.insert(property);
    }

    /**
     * All validation happens in the first loop and writes only begin after it, so an invalid entry
     * anywhere in the map throws before anything is stored; the transaction also covers the
     * inserts and updates together.
     */
    @Transactional
    public void addOrUpdate(String organizationId, Map<String, String> properties) {
        log.debug("#addOrUpdate(Map<String, String> properties): {}, {}", organizationId, properties);
        GarravanCipher garravanCipher = GarravanCipher.create();
        List<Property> propertiesToInsert = new ArrayList<>();
        List<Property> propertiesToUpdate = new ArrayList<>();
        boolean shouldEvictOpenAiClientCache = false;

        // Stored names decide insert versus update: a submitted name missing from this list is
        // inserted, any other is updated.
        List<String> storedPropertyIds = batchPropertyMapper.getNamesByOrganizationId(organizationId);

        for (Map.Entry<String, String> property : properties.entrySet()) {
            String propertyName = property.getKey();
            String propertyValue = property.getValue();

            if (CRON_EXPRESSION_PROPERTIES.contains(propertyName)) {
                // If the normalized value is blank the check is skipped; a non-blank value that
                // Quartz rejects fails the whole call, and the message quotes the value as
                // submitted.
                String normalizedCronExpression = IrtUtils.normalizeCronExpression(propertyValue);
                if (StringUtils.isNotBlank(normalizedCronExpression) && !CronExpression.isValidExpression(normalizedCronExpression)) {
                    throw new ApplicationException(String.format("'%s' is not valid cron expression", propertyValue));
                }
            }

            if ("alertsRetentionConfig".equals(propertyName)) {
                // The retention value is parsed, checked and then rewritten through
                // toPropertyValue, so what is stored is the re-serialized form rather than the raw
                // input.
                AlertsRetentionConfig validatedAlertsRetentionConfig = AlertsRetentionConfig.createAlertsRetentionConfigFromValue(propertyValue);
                if (StringUtils.isNotBlank(validatedAlertsRetentionConfig.getAlertsLifeTimePeriod()) &&
                    validatedAlertsRetentionConfig.isLifeTimePeriodBelowMinimum()) {
                    // The call is rejected only when a lifetime period is present and below the
                    // minimum; the message states 3 days.
                    throw new ApplicationException(String.format("Alerts lifetime period cannot be less than %d days.", 3));
                }
                propertyValue = AlertsRetentionConfig.toPropertyValue(validatedAlertsRetentionConfig);
            }

            // Only records that a relevant property was submitted, whether or not its value
            // actually differs from the stored one.
            if ("pwdOpenAiApiKey".equals(propertyName) || "openAiDefaultModel".equals(propertyName)) {
                shouldEvictOpenAiClientCache = true;
            }

            if (!storedPropertyIds.contains(propertyName)) {
                propertiesToInsert.add(Property.create(organizationId, propertyName, propertyValue));
            } else {
                propertiesToUpdate.add(Property.create(organizationId, propertyName, propertyValue));
            }
        }

        log.debug("{} properties are prepared for insert", propertiesToInsert.size());
        for (Property property : propertiesToInsert) {
            // Every new "pwd" property is encrypted here, with no blank check, before the insert.
            if (property.getName().startsWith("pwd")) {
                property.setValue(garravanCipher.encrypt(property.getValue()));
            }
            batchPropertyMapper.insert(property);
        }

        log.debug("{} properties are prepared for update", propertiesToUpdate.size());
        for (Property property : propertiesToUpdate) {
            // the "SECURED" stub means the password was not changed, so the stored value is kept
            if (property.getName().startsWith("pwd") && "SECURED".equals(property.getValue())) {
                // Writing back the stored, already encrypted value leaves the password as it was,
                // without encrypting it a second time.
                Property existedProperty = batchPropertyMapper.getByOrganizationIdAndName(organizationId, property.getName());
                property.setValue(existedProperty.getValue());
            } else if (property.getName().startsWith("pwd") && StringUtils.isNotBlank(property.getValue())) {
                property.setValue(garravanCipher.encrypt(property.getValue()));
            }
            log.debug("updating property {}", property);
            batchPropertyMapper.update(property);
        }

        // Eviction runs once, after all writes, so the next client built for this organization
        // sees the new key or model.
        if (shouldEvictOpenAiClientCache && openAiClientCacheEvictor != null) {
            openAiClientCacheEvictor.evictClient(organizationId);
        }
    }

    public void deleteByNames(String organizationId, List<String> names) {
        log.debug("#deleteByNames(List<String> names): {}", names);
        propertyMapper.deleteByOrganizationIdAndNames(organizationId, names);
    }

    /**
     * Errors while building or sending the mail become success=false plus the exception message;
     * the mail properties lookup sits outside the try, so an exception there propagates to the
     * caller.
     */
    public TestEmailResponseDto testEmail(TestEmailDto testEmailDto, String organizationId) {
        log.debug("#testEmail: testEmailDto={}, organizationId={}", testEmailDto, organizationId);
        TestEmailResponseDto testEmailResponseDto = new TestEmailResponseDto();
        MailProperties mailProperties = mailPropertiesService.getMailProperties();
        try {
            MailSendRequest mailSendRequest = prepareMailSendRequest(mailProperties, testEmailDto.email());
            emailSender.sendEmail(mailSendRequest);
            log.debug("Email to {} was sent", testEmailDto.email());
            testEmailResponseDto.setSuccess(true);
        } catch (Exception e) {
            log.error(String.format("Can't send email to %s", testEmailDto.email()), e);
            testEmailResponseDto.setErrorMessage(e.getMessage());
            testEmailResponseDto.setSuccess(false);
        }
        return testEmailResponseDto;
    }

    private MailSendRequest prepareMailSendRequest(MailProperties mailProperties, String emailTo) {
        MailSendRequest mailSendRequest = new MailSendRequest();
        mailSendRequest.setMailProperties(mailProperties);
        mailSendRequest.setEmailBody(EMAIL_BODY);
        mailSendRequest.setEmailTo(emailTo);
        mailSendRequest.setTypeOfContent("text/plain;charset=UTF-8");
        // The SMTP URL creator is chosen from the recipient and the content type, so both must be
        // set on the request before this line.
        mailSendRequest.setSmtpUrlCreator(urlEmailManager.defineSmtpUrlCreator(mailSendRequest.getEmailTo(), mailSendRequest.getTypeOfContent()));

        Map<String, String> headers = new HashMap<>();
        // The subject is carried as a header rather than a dedicated field of the request.
        headers.put("subject", EMAIL_SUBJECT);
        mailSendRequest.setHeaders(headers);
        return mailSendRequest;
    }
}
