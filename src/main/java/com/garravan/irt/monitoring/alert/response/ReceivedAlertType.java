package com.garravan.irt.monitoring.alert.response;

/**
 * Kind of alert received from a monitored system, before it is handled into an Alert.
 */
public enum ReceivedAlertType {

    PRO_ALERT,
    CPI_MPL_ALERT,
    CPI_METRIC_ALERT,
    API_MGMT_ALERT
}
