package com.garravan.integration.cpi.entity.criteria;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What to read with a run step: with initTraceMessagePayload the payload of its trace message
 * is downloaded too.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageProcessingLogRunStepSearchCriteria {

    private boolean initTraceMessagePayload;
}
