package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.enumeration.Platform;

/**
 * Kind of alert.
 */
public enum AlertType {

    PRO_SCENARIO_ALERT,
    PRO_MESSAGE_ALERT,
    CPI_SCENARIO_ALERT,
    CPI_MESSAGE_ALERT,
    CPI_METRIC_ALERT,
    API_MGMT_ALERT;

    /**
     * The platform the alert comes from.
     */
    public Platform getPlatform() {
        return switch (this) {
            case PRO_SCENARIO_ALERT, PRO_MESSAGE_ALERT -> Platform.PRO;
            case CPI_SCENARIO_ALERT, CPI_MESSAGE_ALERT, CPI_METRIC_ALERT -> Platform.CPI;
            case API_MGMT_ALERT -> Platform.API_MANAGEMENT;
        };
    }

    public boolean isProAlert() {
        return this == PRO_SCENARIO_ALERT || this == PRO_MESSAGE_ALERT;
    }

    public boolean isCpiMessageAlert() {
        return this == CPI_MESSAGE_ALERT;
    }

    /**
     * Scenario and message alerts of Cloud Integration (not metric alerts).
     */
    public boolean isCpiStandardAlert() {
        return this == CPI_SCENARIO_ALERT || this == CPI_MESSAGE_ALERT;
    }

    public boolean isCpiMetricAlert() {
        return this == CPI_METRIC_ALERT;
    }

    public boolean isApiManagementAlert() {
        return this == API_MGMT_ALERT;
    }
}
