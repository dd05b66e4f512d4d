/*
 * Builds mail endpoint URL strings that carry host, port, sender, recipients, content type and
 * credentials as query parameters. defineSmtpUrlCreator returns a function that builds only once
 * MailProperties are supplied. buildMailUrlForOauth builds at once, taking host, port, sender and
 * token from the destination details. Both encode recipients and content type through
 * encodeQueryValue, default a blank content type to text/html and end with the header-subject
 * option.
 */
package com.garravan.irt.service.mail;

import com.garravan.irt.email.domain.DestinationServiceEndpointDetails;
import com.garravan.irt.email.domain.MailSendRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class UrlEmailManager {

    private static final String DEFAULT_CONTENT_TYPE = "text/html";
    private static final String XOAUTH2 = "XOAUTH2";
    private static final String USE_HEADER_SUBJECT_OPTION = "&useHeaderSubject=true";

    public Function<MailProperties, String> defineSmtpUrlCreator(String emailTo, String contentType) {
        return defineSmtpUrlCreator(emailTo, contentType, null);
    }

    /**
     * The returned function reads the properties only when applied. The two-argument overload
     * passes a null cc, which leaves out the cc parameter.
     */
    public Function<MailProperties, String> defineSmtpUrlCreator(String emailTo, String contentType, String cc) {
        return mailProperties -> buildMailUrl(mailProperties, emailTo, contentType, cc);
    }

    private String buildMailUrl(MailProperties mailProperties, String emailTo, String contentType, String cc) {
        StringBuilder mailUrlBuilder = new StringBuilder();
        // Sender, username and password go inside RAW(...) as they stand, while to, cc and
        // contentType are URL-encoded. The protocol name is lowercased with Locale.ROOT so the
        // scheme does not depend on the default locale.
        mailUrlBuilder
            .append(mailProperties.getMailProtocol().name().toLowerCase(Locale.ROOT))
            .append("://")
            .append(mailProperties.getSmtpHost())
            .append(":").append(mailProperties.getSmtpPort())
            .append("?from=RAW(")
            .append(mailProperties.getEmailFrom())
            .append(")")
            .append("&to=")
            .append(encodeQueryValue(emailTo));
        if (StringUtils.isNotBlank(cc)) {
            mailUrlBuilder
                .append("&cc=")
                .append(encodeQueryValue(cc));
        }
        // A null, empty or whitespace-only content type falls back to text/html, which is sent
        // encoded as text%2Fhtml.
        String finalizedContentType = StringUtils.isNotBlank(contentType) ? contentType : DEFAULT_CONTENT_TYPE;
        mailUrlBuilder
            .append("&contentType=").append(encodeQueryValue(finalizedContentType))
            .append("&mail.smtp.starttls.enable=").append(mailProperties.isEnableStartTLS())
            .append(USE_HEADER_SUBJECT_OPTION);

        String username = mailProperties.getSmtpUsername();
        // Credentials are appended only when the username is non-blank. The password has no check
        // of its own.
        if (StringUtils.isNotBlank(username)) {
            String password = mailProperties.getSmtpPassword();
            mailUrlBuilder
                .append("&username=RAW(")
                .append(username)
                .append(")")
                .append("&password=RAW(")
                .append(password)
                .append(")");
        }

        return mailUrlBuilder.toString();
    }

    public String buildMailUrlForOauth(MailProperties mailProperties,
                                       MailSendRequest mailSendRequest,
                                       DestinationServiceEndpointDetails destinationServiceEndpointDetails) {
        StringBuilder mailUrlBuilder = new StringBuilder();
        // Here STARTTLS is always enabled and required, and the destination token is sent as the
        // password parameter for the XOAUTH2 mechanism.
        mailUrlBuilder
            .append(mailProperties.getMailProtocol().name().toLowerCase(Locale.ROOT))
            .append("://")
            .append(destinationServiceEndpointDetails.getDestinationHost()).append(":").append(destinationServiceEndpointDetails.getDestinationPort())
            .append("?username=RAW(").append(mailProperties.getSmtpUsername()).append(")")
            .append("&password=RAW(").append(destinationServiceEndpointDetails.getToken()).append(")")
            .append("&mail.smtp.auth=true")
            .append("&mail.smtp.starttls.enable=true")
            .append("&mail.smtp.starttls.required=true")
            .append("&from=RAW(").append(destinationServiceEndpointDetails.getMailFrom()).append(")")
            .append("&to=").append(encodeQueryValue(mailSendRequest.getEmailTo()))
            .append("&mail.smtp.auth.mechanisms=").append(XOAUTH2);
        if (StringUtils.isNotBlank(mailSendRequest.getCc())) {
            mailUrlBuilder
                .append("&cc=")
                .append(encodeQueryValue(mailSendRequest.getCc()));
        }
        // Same blank fallback as buildMailUrl, written with defaultIfBlank.
        String contentType = StringUtils.defaultIfBlank(mailSendRequest.getTypeOfContent(), DEFAULT_CONTENT_TYPE);
        mailUrlBuilder
            .append("&contentType=").append(encodeQueryValue(contentType))
            .append(USE_HEADER_SUBJECT_OPTION);

        return mailUrlBuilder.toString();
    }

    private static String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch only wraps the checked
            // exception.
            throw new IllegalStateException(ex);
        }
    }

}
