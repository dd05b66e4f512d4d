/*
 * Stand-in of the SMTP server the program sends its e-mails to (irt.mail.*): GreenMail plays it on
 * 127.0.0.1, accepting any logon, and logs a line per mail it receives.
 */
package standin.smtp;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

/**
 * The SMTP stand-in: the mails it received are kept by GreenMail and listed, one log line each,
 * as they arrive.
 */
@Slf4j
public final class SmtpStandIn {

    private final GreenMail greenMail;

    private SmtpStandIn(int port) {
        ServerSetup setup = new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
        greenMail = new GreenMail(port == 0 ? setup.dynamicPort() : setup)
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
        Thread.ofPlatform().daemon().name("smtp-standin-log").start(this::logReceivedMails);
    }

    /**
     * Starts the SMTP server on 127.0.0.1:port (0: a free port).
     */
    public static SmtpStandIn start(int port) {
        return new SmtpStandIn(port);
    }

    public int port() {
        return greenMail.getSmtp().getPort();
    }

    /**
     * The mails received so far, oldest first.
     */
    public MimeMessage[] receivedMails() {
        return greenMail.getReceivedMessages();
    }

    private void logReceivedMails() {
        int logged = 0;
        while (true) {
            if (greenMail.waitForIncomingEmail(60_000, logged + 1)) {
                MimeMessage[] mails = receivedMails();
                for (; logged < mails.length; logged++) {
                    log.info("SMTP stand-in received mail {}: {}", logged + 1, describe(mails[logged]));
                }
            }
        }
    }

    private static String describe(MimeMessage mail) {
        try {
            return "from " + Arrays.toString(mail.getFrom()) + " to " + Arrays.toString(mail.getAllRecipients())
                + ", subject \"" + mail.getSubject() + "\"";
        } catch (MessagingException ex) {
            return "unreadable: " + ex.getMessage();
        }
    }
}
