package com.garravan.irt.testing.messagesending.infrastructure.dto;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.testingtool.messagesending.RequestBodyContentType;
import com.garravan.irt.common.model.testingtool.messagesending.RequestMethod;
import com.garravan.irt.common.model.testingtool.messagesending.SupportedAdapterType;

import java.util.Date;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A stored send message request as the UI shows it: the request with its payloads as text and the
 * fields of its additional data (headers, method, last response) flattened.
 */
@Getter
@Setter
@ToString(exclude = {"requestPayload", "responsePayload"})
public class SendMessageRequestDto {

    private String id;
    private String integrationObjectId;
    private IntegrationObjectType integrationObjectType;
    private String integrationObjectName;
    private String agentSystemId;
    private String collection;
    private String name;
    private String url;
    private SupportedAdapterType adapterType;
    private RequestMethod requestMethod;
    private RequestBodyContentType requestBodyContentType;
    private Map<String, Object> requestHeaders;
    private String requestPayload;
    private String runtimeLocationId;
    private String executionUrl;
    private String responseStatus;
    private Map<String, Object> responseHeaders;
    private String responsePayload;
    private Date responseTimeExecution;
    private String correlationId;
    private String messageProcessingLogId;
}
