package com.garravan.irt.email;

import com.garravan.commons.Assert;
import com.garravan.irt.email.domain.Attachment;
import com.garravan.irt.email.domain.MailSendRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Sends e-mails through the Camel mail endpoint whose URL the request's smtpUrlCreator builds from
 * the mail settings; the headers of the request (subject, priority) become the mail headers.
 * Attachments are sent as parts of a multipart/mixed body.
 */
@Slf4j
@RequiredArgsConstructor
public class SmtpEmailSender implements EmailSender {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+$");

    private final ProducerTemplate producerTemplate;

    @Override
    public void sendEmail(MailSendRequest mailSendRequest) {
        Assert.notNull(mailSendRequest.getMailProperties(), "Mail settings are not defined");
        Assert.notNull(mailSendRequest.getSmtpUrlCreator(), "SMTP url creator is not defined");
        if (mailSendRequest.isCheckEmailTo()) {
            for (String emailTo : StringUtils.split(StringUtils.defaultString(mailSendRequest.getEmailTo()), ",;")) {
                if (!EMAIL_PATTERN.matcher(emailTo.trim()).matches()) {
                    throw new IllegalArgumentException(String.format("'%s' is not a valid e-mail address", emailTo));
                }
            }
            Assert.isTrue(StringUtils.isNotBlank(mailSendRequest.getEmailTo()), "Recipient e-mail address is empty");
        }
        String endpointUrl = mailSendRequest.getSmtpUrlCreator().apply(mailSendRequest.getMailProperties());
        Map<String, Object> headers = new HashMap<>(mailSendRequest.getHeaders());
        Object body = mailSendRequest.getEmailBody();
        if (CollectionUtils.isNotEmpty(mailSendRequest.getAttachments())) {
            String boundary = "----=_Part_" + UUID.randomUUID();
            body = buildMultipartBody(mailSendRequest, boundary);
            headers.put("Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
        }
        log.debug("Sending e-mail to {}", mailSendRequest.getEmailTo());
        producerTemplate.sendBodyAndHeaders(endpointUrl, body, headers);
    }

    private String buildMultipartBody(MailSendRequest mailSendRequest, String boundary) {
        String contentType = StringUtils.defaultIfBlank(mailSendRequest.getTypeOfContent(), "text/html");
        StringBuilder body = new StringBuilder();
        body.append("--").append(boundary).append("\r\n")
            .append("Content-Type: ").append(contentType).append("; charset=UTF-8\r\n")
            .append("Content-Transfer-Encoding: base64\r\n\r\n")
            .append(Base64.getMimeEncoder().encodeToString(StringUtils.defaultString(mailSendRequest.getEmailBody()).getBytes(StandardCharsets.UTF_8)))
            .append("\r\n");
        for (Attachment attachment : mailSendRequest.getAttachments()) {
            byte[] payload = attachment.getOriginalPayload() != null ? attachment.getOriginalPayload() : new byte[0];
            body.append("--").append(boundary).append("\r\n")
                .append("Content-Type: ").append(StringUtils.defaultIfBlank(attachment.getType(), "application/octet-stream"))
                .append("; name=\"").append(attachment.getFileNameWithExtension()).append("\"\r\n")
                .append("Content-Disposition: attachment; filename=\"").append(attachment.getFileNameWithExtension()).append("\"\r\n")
                .append("Content-Transfer-Encoding: base64\r\n\r\n")
                .append(Base64.getMimeEncoder().encodeToString(payload))
                .append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        return body.toString();
    }
}
