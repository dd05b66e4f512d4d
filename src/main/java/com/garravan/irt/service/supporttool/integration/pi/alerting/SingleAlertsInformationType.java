package com.garravan.irt.service.supporttool.integration.pi.alerting;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One alert as returned by the PI alert retrieval web service (SingleAlertsInformation): the id
 * of the alert and its JSON payload.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class SingleAlertsInformationType implements Serializable {

    private String alertId;
    private String alertPayload;
}
