/*
 * Wraps one API management key-map entry, parsed into the nested Value, as a received alert that
 * feeds the shared Alert model. The constructor takes the alert time from the parsed entry or else
 * the current time, then derives the day of week and a simplified error message. enrichAlertModel
 * runs the common enrichment and copies the entry fields into an ApiManagementAlertMetadata that
 * is linked both ways to the alert. calculateErrorHash keys alerts by proxy name and simplified
 * message, and createFromString turns raw JSON into a Value.
 */
package com.garravan.irt.monitoring.alert.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.HashBuilder;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

@Slf4j
public class ApiManagementReceivedAlert extends ReceivedAlert {

    @Getter
    @JsonIgnore
    private String customId = UUID.randomUUID().toString();

    @Getter
    private KeyMapEntryValue keyMapEntryValue;

    @Getter
    private Value keyMapEntryValueObject;

    @Getter
    private String simplifiedErrorMessage;

    /**
     * The constructor does not set this, so it stays null in the metadata unless the setter is
     * called before enrichAlertModel.
     */
    @Getter
    @Setter
    private String apiProxyTrackedObjectGroupId;

    public ApiManagementReceivedAlert(KeyMapEntryValue keyMapEntryValue, Value keyMapEntryValueObject) {
        this.keyMapEntryValueObject = keyMapEntryValueObject;
        this.keyMapEntryValue = keyMapEntryValue;
        // keyMapEntryValueObject must be non-null here; passing the null that createFromString
        // returns on bad JSON throws a NullPointerException.
        if (keyMapEntryValueObject.getCurrentSystemTime() == null) {
            this.alertTime = new Date();
        } else {
            this.alertTime = keyMapEntryValueObject.getCurrentSystemTime();
        }
        // Calendar numbers DAY_OF_WEEK from Sunday=1 to Saturday=7 whatever first day of week is
        // set, so an alert on a Monday stores 2.
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(alertTime);
        this.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // The simplified message is computed once here and reused by both calculateErrorHash and
        // the metadata, so the hash and the stored message agree.
        this.simplifiedErrorMessage = simplifyErrorText(keyMapEntryValueObject.getErrorMessage());
    }

    @Override
    public String getId() {
        return customId;
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.API_MGMT_ALERT;
    }

    @Override
    public void enrichAlertModel(Alert alert) {
        // The common enrichment runs first and the alert type is overwritten afterwards; the
        // metadata then reads type, organization id and id from the alert, so reordering these
        // steps would copy stale values.
        enrichAlertModelCommon(alert);
        alert.setAlertType(AlertType.API_MGMT_ALERT);
        ApiManagementAlertMetadata apiManagementAlertMetadata = new ApiManagementAlertMetadata();
        alert.setAlertMetadata(apiManagementAlertMetadata);
        apiManagementAlertMetadata.setParentAlert(alert);
        apiManagementAlertMetadata.setAlertType(alert.getAlertType());
        apiManagementAlertMetadata.setOrganizationId(alert.getOrganizationId());
        apiManagementAlertMetadata.setAlertId(alert.getId());
        apiManagementAlertMetadata.setMessageId(keyMapEntryValueObject.getMessageId());
        // Copies the raw entry time, which may be null even when alertTime fell back to the
        // current time.
        apiManagementAlertMetadata.setCurrentSystemTime(keyMapEntryValueObject.getCurrentSystemTime());
        apiManagementAlertMetadata.setClientReceivedStartTime(keyMapEntryValueObject.getClientReceivedStartTime());
        apiManagementAlertMetadata.setTimePassedAfterClientReceivedStartTime(keyMapEntryValueObject.getTimePassedAfterClientReceivedStartTime());
        apiManagementAlertMetadata.setMessageQueryString(keyMapEntryValueObject.getMessageQueryString());
        apiManagementAlertMetadata.setRequestUri(keyMapEntryValueObject.getRequestUri());
        apiManagementAlertMetadata.setApiProxyName(keyMapEntryValueObject.getApiProxyName());
        apiManagementAlertMetadata.setApiProxyRevision(keyMapEntryValueObject.getApiProxyRevision());
        apiManagementAlertMetadata.setApiProxyTrackedObjectGroupId(apiProxyTrackedObjectGroupId);
        apiManagementAlertMetadata.setFaultName(keyMapEntryValueObject.getFaultName());
        apiManagementAlertMetadata.setErrorContent(keyMapEntryValueObject.getErrorContent());
        apiManagementAlertMetadata.setErrorMessage(keyMapEntryValueObject.getErrorMessage());
        apiManagementAlertMetadata.setSimplifiedErrorMessage(simplifiedErrorMessage);
        apiManagementAlertMetadata.setErrorStatusCode(keyMapEntryValueObject.getErrorStatusCode());
        // Copies the inherited errorHash field as it stands; calculateErrorHash only returns a
        // value and does not assign it.
        apiManagementAlertMetadata.setErrorHash(errorHash);
    }

    public String calculateErrorHash() {
        // Proxy name "orders" with simplified message "timeout" gives "orders;timeout;"; a null
        // part is rendered as "null", so alerts with equal proxy and message hash alike.
        String sourceString = String.format(
                "%s;%s;",
                keyMapEntryValueObject.getApiProxyName(),
                simplifiedErrorMessage
        );
        return HashBuilder.init().append(sourceString).build();
    }

    @Getter
    @Setter
    @ToString
    public static class Value implements Serializable {

        /**
         * Disabling FAIL_ON_NULL_FOR_PRIMITIVES makes a JSON null for the int fields read as 0
         * instead of failing; date strings must match the English pattern of weekday, day, month
         * abbreviation, year, time and zone.
         */
        private static final JsonMapper JSON_MAPPER = JsonMapper
                .builder()
                .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
                .defaultDateFormat(new SimpleDateFormat("E, d MMM yyyy HH:mm:ss z", Locale.ENGLISH))
                .build();

        private String messageId;
        private Date currentSystemTime;
        private Date clientReceivedStartTime;
        private int timePassedAfterClientReceivedStartTime;
        private String messageQueryString;
        private String requestUri;
        private String apiProxyName;
        private String apiProxyRevision;
        private String faultName;
        private String errorContent;
        private String errorMessage;
        private int errorStatusCode;

        /**
         * Any parse failure is logged with its root cause and yields null rather than throwing, so
         * callers must check the result.
         */
        public static Value createFromString(String valueJsonObjectString) {
            try {
                return JSON_MAPPER.readValue(valueJsonObjectString, Value.class);
            } catch (Exception ex) {
                log.warn(String.format("Couldn't parse value of kvm entry: %s. Error: %s", valueJsonObjectString, ExceptionUtils.getRootCause(ex)));
                return null;
            }
        }

    }
}
