package com.garravan.integration.cpi.entity.message_processing;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One message processing log (MessageProcessingLogs entity of the public API).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageProcessingLog {

    private String messageGuid;
    private String correlationId;
    private String applicationMessageId;
    private String integrationFlowName;
    private String status;
    private String customStatus;
    private String sender;
    private String receiver;
    private Date logStart;
    private Date logEnd;
    private String logLevel;
    private String applicationMessageType;
    private String alternateWebLink;
}
