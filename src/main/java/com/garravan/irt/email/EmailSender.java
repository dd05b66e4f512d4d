package com.garravan.irt.email;

import com.garravan.irt.email.domain.MailSendRequest;

/**
 * Sends one e-mail described by a {@link MailSendRequest}.
 */
public interface EmailSender {

    void sendEmail(MailSendRequest mailSendRequest);
}
