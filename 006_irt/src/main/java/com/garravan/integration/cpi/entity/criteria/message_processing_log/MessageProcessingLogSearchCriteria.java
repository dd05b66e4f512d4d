package com.garravan.integration.cpi.entity.criteria.message_processing_log;

import com.garravan.integration.cpi.entity.criteria.common.OrderBy;
import com.garravan.integration.cpi.entity.criteria.common.PageConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message processing log search criteria.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageProcessingLogSearchCriteria {

    private OrderBy orderBy;
    private PageConfig pageConfig;
}
