package com.garravan.irt.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.support.CronExpression;

/**
 * Small helpers shared across the application: id joining, string trimming and truncation,
 * payload hashing, date formatting and cron expression normalization.
 */
public final class IrtUtils {

    /**
     * Separator between the two ids of a combined id.
     */
    public static final String IDS_SEPARATOR = "|";

    private static final String NEXT_RUN_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private IrtUtils() {
    }

    /**
     * Joins an object id with the id of its software component, e.g. "id|swc". A null id gives
     * null; a null second id gives the first id with the separator, so both combinations stay
     * distinct.
     */
    public static String joinIds(String id, String secondId) {
        if (id == null) {
            return null;
        }
        return id + IDS_SEPARATOR + StringUtils.defaultString(secondId);
    }

    /**
     * Trims the string; a null, empty or blank string gives null.
     */
    public static String trimStringAndReturnNullIfBlank(String value) {
        return StringUtils.trimToNull(value);
    }

    /**
     * Returns the collection, or null when it is null or empty (so it doesn't filter a search).
     */
    public static <C extends Collection<?>> C nullIfEmpty(C collection) {
        return collection == null || collection.isEmpty() ? null : collection;
    }

    @SafeVarargs
    public static <T> LinkedHashSet<T> linkedHashSet(T... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /**
     * Lower-case hex SHA-256 of the payload.
     */
    public static String getHashFromPayload(byte[] payload) {
        return DigestUtils.sha256Hex(payload);
    }

    /**
     * Formats the date with the pattern; a null date gives null.
     */
    public static String getFormattedDate(Date date, String pattern) {
        return date != null ? new SimpleDateFormat(pattern).format(date) : null;
    }

    /**
     * Cuts the text so that its UTF-8 encoding fits into maxBytes, never splitting a character
     * (a surrogate pair counts as one character).
     */
    public static String truncateWhenUTF8(String text, int maxBytes) {
        if (text == null) {
            return null;
        }
        int bytes = 0;
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            int codePointBytes = codePoint < 0x80 ? 1 : codePoint < 0x800 ? 2 : codePoint < 0x10000 ? 3 : 4;
            if (bytes + codePointBytes > maxBytes) {
                break;
            }
            bytes += codePointBytes;
            index += Character.charCount(codePoint);
        }
        return text.substring(0, index);
    }

    /**
     * Brings a cron expression to the six-field form Spring understands: whitespace is collapsed,
     * a five-field (Unix) expression gets "0" seconds in front, a seven-field (Quartz) expression
     * loses its year field; Quartz's "?" stays, as both Quartz and Spring read it. A blank expression gives null.
     */
    public static String normalizeCronExpression(String cronExpression) {
        if (StringUtils.isBlank(cronExpression)) {
            return null;
        }
        String[] fields = cronExpression.trim().split("\\s+");
        if (fields.length == 5) {
            String[] withSeconds = new String[6];
            withSeconds[0] = "0";
            System.arraycopy(fields, 0, withSeconds, 1, 5);
            fields = withSeconds;
        } else if (fields.length == 7) {
            fields = Arrays.copyOf(fields, 6);
        }
        return String.join(" ", fields);
    }

    /**
     * Normalizes the cron expression and gives its next run time as "yyyy-MM-dd HH:mm:ss" (server
     * time), or the error message when the expression is not valid or never fires.
     */
    public static String normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage(String cronExpression) {
        try {
            String normalizedCronExpression = normalizeCronExpression(cronExpression);
            if (normalizedCronExpression == null) {
                return "Cron expression is empty";
            }
            LocalDateTime nextRun = CronExpression.parse(normalizedCronExpression).next(LocalDateTime.now());
            if (nextRun == null) {
                return String.format("Cron expression '%s' has no next run", cronExpression);
            }
            return nextRun.format(DateTimeFormatter.ofPattern(NEXT_RUN_PATTERN));
        } catch (IllegalArgumentException ex) {
            return String.format("Cron expression '%s' is not valid: %s", cronExpression, ex.getMessage());
        }
    }
}
