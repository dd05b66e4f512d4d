package com.garravan.irt.common.model.supporttool.dto.export;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Export form of an API Management alert.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ApiManagementAlert extends AlertDto {

    private String messageId;
    private String requestUri;
    private String messageQueryString;
    private String apiProxyName;
    private String apiProxyRevision;
    private String faultName;
    private int errorStatusCode;
    private String errorContent;
    private String errorMessage;
    private String simplifiedErrorMessage;
    private String errorHash;
}
