package com.garravan.irt.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Builds one readable message from an exception and its causes.
 */
public final class ErrorMessageCollector {

    private ErrorMessageCollector() {
    }

    /**
     * Joins the messages of the exception and of each cause with "; caused by: ", skipping blank
     * messages and messages already contained in an earlier one (wrappers often repeat the
     * cause's text). With no message at all, the class name of the root cause is returned.
     */
    public static String collectAndConsolidateErrorMessages(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        List<String> messages = new ArrayList<>();
        for (Throwable current : ExceptionUtils.getThrowableList(throwable)) {
            String message = StringUtils.trimToNull(current.getMessage());
            if (message != null && messages.stream().noneMatch(existing -> existing.contains(message))) {
                messages.add(message);
            }
        }
        if (messages.isEmpty()) {
            return ExceptionUtils.getRootCause(throwable).getClass().getSimpleName();
        }
        return String.join("; caused by: ", messages);
    }
}
