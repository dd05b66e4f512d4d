package com.garravan.integration.cpi.entity.message_processing;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message processing log run.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageProcessingLogRun {

    private String id;
}
