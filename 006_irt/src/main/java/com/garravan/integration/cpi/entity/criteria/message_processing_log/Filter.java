package com.garravan.integration.cpi.entity.criteria.message_processing_log;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filter.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Filter {

    private List<String> correlationIds;
}
