package com.garravan.integration.cpi.entity.criteria.message_processing_log;

import java.util.Date;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The conditions of a message processing log search; empty ones are left out of the $filter.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Filter {

    private Set<String> correlationIds;
    private Set<String> messageGuids;
    private Set<String> statuses;
    private String integrationFlowName;
    private Date logStartFrom;
    private Date logEndTo;
}
