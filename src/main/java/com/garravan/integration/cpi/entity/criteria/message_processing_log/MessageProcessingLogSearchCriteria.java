package com.garravan.integration.cpi.entity.criteria.message_processing_log;

import com.garravan.integration.cpi.entity.criteria.common.OrderBy;
import com.garravan.integration.cpi.entity.criteria.common.PageConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A search of message processing logs: filter, order and page.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageProcessingLogSearchCriteria {

    private Filter filter;
    private OrderBy orderBy;
    private PageConfig pageConfig;
}
