package com.garravan.integration.cpi.entity.message_processing;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The error of a failed message (MessageProcessingLogs('id')/ErrorInformation and its $value).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageProcessingLogErrorInformation {

    private String messageGuid;
    private String errorMessage;
    private String lastErrorModelStepId;
}
