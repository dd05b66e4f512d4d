package com.garravan.irt.monitoring.alert.enricher;

import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.ReceivedAlert;

/**
 * Adds to a received alert what the monitored system did not send with it (error details,
 * related objects, attachments) before the alert is handled.
 */
public interface ReceivedAlertEnricher<T extends ReceivedAlert> {

    void enrich(HandleAlertRequest<T> handleAlertRequest);
}
