package com.garravan.irt.email.domain;

import com.garravan.irt.service.mail.MailProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One e-mail to send: recipients, body, content type, headers (the subject goes in the "subject"
 * header), attachments and how the SMTP endpoint URL is built from the mail settings.
 */
@Getter
@Setter
@ToString(exclude = {"emailBody", "attachments", "smtpUrlCreator"})
public class MailSendRequest {

    private MailProperties mailProperties;
    private String emailTo;
    private String cc;
    /**
     * Rejects sending when the recipient is not a valid address.
     */
    private boolean checkEmailTo;
    private String emailBody;
    private String typeOfContent;
    private Map<String, String> headers = new HashMap<>();
    private List<Attachment> attachments = new ArrayList<>();
    private Function<MailProperties, String> smtpUrlCreator;
}
