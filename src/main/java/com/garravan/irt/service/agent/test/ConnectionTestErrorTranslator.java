/*
 * Classifies connection-test exceptions as forbidden or not found by text matching on a
 * lower-cased message. It also builds the user-facing error line for a failed access check. Both
 * checks share combinedMessage, which joins the exception's own message with its root cause's
 * string form.
 */
package com.garravan.irt.service.agent.test;

import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class ConnectionTestErrorTranslator {

    /**
     * Word boundaries make "HTTP 403" match, while digits inside longer numbers such as "14030" do
     * not.
     */
    private static final Pattern HTTP_403_PATTERN = Pattern.compile("\\b403\\b");

    private ConnectionTestErrorTranslator() {
    }

    public static boolean isForbidden(Throwable error) {
        String message = combinedMessage(error);
        // Matching runs on lower-cased text, so "Forbidden" in any case counts, even without a 403
        // code.
        return HTTP_403_PATTERN.matcher(message).find() || message.contains("forbidden");
    }

    public static boolean isNotFound(Throwable error) {
        String message = combinedMessage(error);
        // Both parts are required: "404 Not Found" matches, but a bare "404" or a bare "not found"
        // does not.
        return message.contains("404") && message.contains("not found");
    }

    private static String combinedMessage(Throwable error) {
        // A null error yields empty text, so isForbidden and isNotFound both return false for it.
        if (error == null) {
            return "";
        }
        Throwable rootCause = ExceptionUtils.getRootCause(error);
        return String.join(
            " ",
            ExceptionUtils.getMessage(error),
            rootCause != null ? rootCause.toString() : ""
        ).toLowerCase(Locale.ROOT);
    }

    public static String buildErrorMessage(String systemId, String accessDescription, String requiredRolesText, Throwable error) {
        if (isForbidden(error)) {
            StringBuilder message = new StringBuilder()
                .append(systemId)
                .append(": Access to ")
                .append(accessDescription)
                .append(" is forbidden.");
            // Example: ("SYS1", "Partner Directory", "AuthGroup.X", e) with a 403 gives "SYS1:
            // Access to Partner Directory is forbidden. The user configured on this agent is
            // likely missing the required role(s): AuthGroup.X."
            if (requiredRolesText != null) {
                message.append(" The user configured on this agent is likely missing the required role(s): ")
                    .append(requiredRolesText)
                    .append(".");
            } else {
                message.append(" The user configured on this agent is likely missing a required role.");
            }
            return message.toString();
        }
        // For any other error, the line uses a platform line separator from %n, followed by the
        // root cause text.
        return String.format("%s: Error while accessing %s:%n%s", systemId, accessDescription, ExceptionUtils.getRootCause(error));
    }
}
