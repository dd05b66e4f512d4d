package com.garravan.irt.common.model.testingtool.messagesending.dto;

import com.garravan.irt.common.model.testingtool.messagesending.RequestBodyContentType;
import com.garravan.irt.common.model.testingtool.messagesending.RequestMethod;
import com.garravan.irt.common.model.testingtool.messagesending.SupportedAdapterType;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Body of the request sending a message as edited in the UI, without storing it first.
 */
@Data
@NoArgsConstructor
public class SendMessageRequestLiveRunRequest {

    private String integrationObjectId;

    private String url;

    private SupportedAdapterType adapterType;

    private RequestMethod requestMethod;

    private RequestBodyContentType requestBodyContentType;

    private Map<String, Object> requestHeaders;

    @ToString.Exclude
    private String requestPayload;

    private String runtimeLocationId;
}
