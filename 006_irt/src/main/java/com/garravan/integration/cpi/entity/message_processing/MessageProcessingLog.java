package com.garravan.integration.cpi.entity.message_processing;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message processing log.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageProcessingLog {

    private String messageGuid;
}
