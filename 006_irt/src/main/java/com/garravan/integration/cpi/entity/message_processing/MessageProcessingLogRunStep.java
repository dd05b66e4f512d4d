package com.garravan.integration.cpi.entity.message_processing;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message processing log run step.
 */
@Data
@Builder
@NoArgsConstructor
public class MessageProcessingLogRunStep {

}
