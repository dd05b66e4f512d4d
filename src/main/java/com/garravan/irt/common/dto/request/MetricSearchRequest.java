package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.MetricType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Metric search: agents, metric types and a time range.
 */
@Getter
@Setter
@ToString
public class MetricSearchRequest {

    private List<String> agentIds = new ArrayList<>();
    private List<MetricType> metricTypes = new ArrayList<>();
    private Date fromDate;
    private Date toDate;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
}
