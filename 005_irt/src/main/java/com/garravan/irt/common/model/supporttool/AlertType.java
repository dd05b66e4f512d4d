package com.garravan.irt.common.model.supporttool;

/**
 * Kind of alert.
 */
public enum AlertType {

    PRO_MESSAGE_ALERT,
    PRO_SCENARIO_ALERT,
    CPI_MESSAGE_ALERT,
    CPI_METRIC_ALERT,
    API_MGMT_ALERT;
}
