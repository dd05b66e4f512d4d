package com.garravan.irt.common.model.supporttool;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Details of an API Management alert: the failed API call and its proxy.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ApiManagementAlertMetadata extends AlertMetadata {

    private String messageId;

    private Date currentSystemTime;

    private Date clientReceivedStartTime;

    private int timePassedAfterClientReceivedStartTime;

    private String messageQueryString;

    private String requestUri;

    private String apiProxyName;

    private String apiProxyRevision;

    private String apiProxyTrackedObjectGroupId;

    private String faultName;

    private String errorContent;

    private int errorStatusCode;
}
