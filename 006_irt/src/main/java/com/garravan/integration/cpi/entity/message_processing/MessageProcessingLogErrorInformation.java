package com.garravan.integration.cpi.entity.message_processing;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message processing log error information.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageProcessingLogErrorInformation {

    private String errorMessage;
}
