package com.garravan.irt.service;

import com.garravan.irt.service.mail.MailProperties;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The SMTP settings the application sends e-mails with (alerts, test e-mails), from the irt.mail
 * settings. Each call returns a new object, so callers may set the recipient on it.
 */
@Slf4j
@Service
public class MailPropertiesService {

    private final String protocol;
    private final String smtpHost;
    private final int smtpPort;
    private final String emailFrom;
    private final String emailTo;
    private final String smtpUsername;
    private final String smtpPassword;
    private final boolean enableStartTls;

    public MailPropertiesService(
        @Value("${irt.mail.protocol:SMTP}") String protocol,
        @Value("${irt.mail.smtp-host:}") String smtpHost,
        @Value("${irt.mail.smtp-port:25}") int smtpPort,
        @Value("${irt.mail.email-from:}") String emailFrom,
        @Value("${irt.mail.email-to:}") String emailTo,
        @Value("${irt.mail.smtp-username:}") String smtpUsername,
        @Value("${irt.mail.smtp-password:}") String smtpPassword,
        @Value("${irt.mail.enable-start-tls:false}") boolean enableStartTls
    ) {
        this.protocol = protocol;
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
        this.emailFrom = emailFrom;
        this.emailTo = emailTo;
        this.smtpUsername = smtpUsername;
        this.smtpPassword = smtpPassword;
        this.enableStartTls = enableStartTls;
    }

    public MailProperties getMailProperties() {
        MailProperties mailProperties = new MailProperties();
        mailProperties.setMailProtocol(MailProperties.MailProtocol.valueOf(protocol.trim().toUpperCase()));
        mailProperties.setSmtpHost(smtpHost);
        mailProperties.setSmtpPort(smtpPort);
        mailProperties.setEmailFrom(emailFrom);
        mailProperties.setEmailTo(emailTo);
        mailProperties.setSmtpUsername(smtpUsername);
        mailProperties.setSmtpPassword(smtpPassword);
        mailProperties.setEnableStartTLS(enableStartTls);
        return mailProperties;
    }
}
