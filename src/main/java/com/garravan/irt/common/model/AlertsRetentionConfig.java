/*
 * Retention limits for alerts, kept as a JSON string in a Property value. The static factories
 * parse that string, toPropertyValue writes it back, and isLifeTimePeriodBelowMinimum checks the
 * lifetime against a floor of three days. Every failure surfaces as IllegalArgumentException.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.micrometer.common.util.StringUtils;

import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

@Data
@NoArgsConstructor
public class AlertsRetentionConfig {

    public static final String ALERTS_RETENTION_CONFIG = "alertsRetentionConfig";
    public static final int MIN_ALERTS_LIFETIME_PERIOD_DAYS = 3;

    /**
     * This mapper keeps fields in declaration order and uses Jackson's default inclusion, so null
     * fields are still written, unlike with AbstractEntity's mapper.
     */
    private static final ObjectMapper jsonMapper = JsonMapper.builder()
        .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        .build();

    private Integer maxAlertsCount;
    private Integer maxTotalAttachmentSize;
    /**
     * Held as text that must parse as a whole number of days when checked.
     */
    private String alertsLifeTimePeriod;

    public static AlertsRetentionConfig createAlertsRetentionConfigFromValue(Property property) {
        // A null property fails fast with NullPointerException; its value then goes through the
        // String overload.
        Objects.requireNonNull(property, "Property must not be null");
        return createAlertsRetentionConfigFromValue(property.getValue());
    }

    public static AlertsRetentionConfig createAlertsRetentionConfigFromValue(String value) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("value is blank");
        }
        try {
            return jsonMapper.readValue(value, AlertsRetentionConfig.class);
        } catch (JacksonException ex) {
            // The raw value goes into the message so the unparsable text is visible.
            throw new IllegalArgumentException(String.format("Failed to parse AlertsRetentionConfig from value '%s'", value), ex);
        }
    }

    /**
     * JsonIgnore keeps this derived flag out of the JSON that toPropertyValue writes. For example,
     * "2" gives 2 < 3, which is true; "3" gives false; blank text or "abc" throws.
     */
    @JsonIgnore
    public boolean isLifeTimePeriodBelowMinimum() {

        if (StringUtils.isBlank(alertsLifeTimePeriod)) {
            throw new IllegalArgumentException("AlertsRetentionConfig: alertsLifeTimePeriod must not be blank");
        }
        try {
            int lifetimeDays = Integer.parseInt(alertsLifeTimePeriod);
            return lifetimeDays < MIN_ALERTS_LIFETIME_PERIOD_DAYS;
        } catch (NumberFormatException numberFormatException) {
            throw new IllegalArgumentException("AlertsRetentionConfig: alertsLifeTimePeriod must be a valid integer: " + alertsLifeTimePeriod,
                numberFormatException);
        }
    }

    public static String toPropertyValue(AlertsRetentionConfig config) {
        if (Objects.isNull(config)) {
            throw new IllegalArgumentException("AlertsRetentionConfig must not be null");
        }
        try {
            return jsonMapper.writeValueAsString(config);
        } catch (JacksonException ex) {
            throw new IllegalArgumentException(String.format("Failed to serialize AlertsRetentionConfig '%s'", config), ex);
        }
    }
}
