package com.garravan.irt.email.factory;

import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.SmtpEmailSender;

import lombok.RequiredArgsConstructor;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Component;

/**
 * Creates the e-mail sender the services send their e-mails with.
 */
@Component
@RequiredArgsConstructor
public class EmailSenderFactory {

    private final ProducerTemplate producerTemplate;

    public EmailSender createEmailSender() {
        return new SmtpEmailSender(producerTemplate);
    }
}
