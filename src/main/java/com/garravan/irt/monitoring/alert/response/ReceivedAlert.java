package com.garravan.irt.monitoring.alert.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.supporttool.Alert;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * An alert as received from a monitored system (PRO, CPI, API Management); it fills the stored
 * {@link Alert} model with its own metadata through {@link #enrichAlertModel(Alert)}.
 */
@Getter
@Setter
public abstract class ReceivedAlert {

    protected static final JsonMapper JSON_MAPPER = JsonMapper.builder()
        .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
        .build();

    private static final Pattern GUID_PATTERN = Pattern.compile("[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}");
    private static final Pattern LONG_HEX_PATTERN = Pattern.compile("\\b[0-9a-fA-F]{16,}\\b");
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    protected Date alertTime;

    protected int dayOfWeek;

    protected String errorHash;

    protected List<BlobStoreEntry> attachments;

    @JsonIgnore
    public abstract String getId();

    public abstract ReceivedAlertType getType();

    /**
     * Fills the alert with the type-specific metadata of this received alert.
     */
    public abstract void enrichAlertModel(Alert alert);

    /**
     * Copies the fields all received alerts share: time, day of week, error hash and attachments.
     */
    protected void enrichAlertModelCommon(Alert alert) {
        alert.setAlertTime(alertTime);
        alert.setDayOfWeek(dayOfWeek);
        if (errorHash != null) {
            alert.setErrorHash(errorHash);
        }
        if (attachments != null) {
            alert.setAttachments(attachments);
        }
    }

    /**
     * Removes the parts of an error text that differ from one occurrence of the same error to the
     * next (guids, long hex ids, timestamps, numbers, extra whitespace), so equal errors give equal
     * hashes.
     */
    protected static String simplifyErrorText(String errorText) {
        if (errorText == null) {
            return null;
        }
        String simplified = GUID_PATTERN.matcher(errorText).replaceAll("<ID>");
        simplified = LONG_HEX_PATTERN.matcher(simplified).replaceAll("<ID>");
        simplified = TIMESTAMP_PATTERN.matcher(simplified).replaceAll("<TIMESTAMP>");
        simplified = NUMBER_PATTERN.matcher(simplified).replaceAll("<N>");
        return StringUtils.trim(WHITESPACE_PATTERN.matcher(simplified).replaceAll(" "));
    }

    /**
     * Never throws; on failure the exception message is returned in place of JSON.
     */
    public String toJsonWithSupressingSerializationErrors() {
        try {
            return JSON_MAPPER.writeValueAsString(this);
        } catch (Exception ex) {
            return ExceptionUtils.getMessage(ex);
        }
    }
}
