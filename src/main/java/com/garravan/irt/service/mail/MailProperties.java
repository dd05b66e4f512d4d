package com.garravan.irt.service.mail;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * SMTP settings the application sends e-mails with.
 */
@Getter
@Setter
@ToString(exclude = "smtpPassword")
public class MailProperties {

    private MailProtocol mailProtocol = MailProtocol.SMTP;
    private String smtpHost;
    private int smtpPort = 25;
    private String emailFrom;
    private String emailTo;
    private String smtpUsername;
    private String smtpPassword;
    private boolean enableStartTLS;

    /**
     * The constant name, in lower case, is the scheme of the mail endpoint URL.
     */
    public enum MailProtocol {
        SMTP,
        SMTPS
    }
}
