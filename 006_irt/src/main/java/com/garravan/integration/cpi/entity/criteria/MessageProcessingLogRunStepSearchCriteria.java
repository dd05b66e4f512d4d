package com.garravan.integration.cpi.entity.criteria;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message processing log run step search criteria.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageProcessingLogRunStepSearchCriteria {

    private boolean initTraceMessagePayload;
}
