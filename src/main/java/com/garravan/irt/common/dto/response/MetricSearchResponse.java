package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.Metric;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of metrics with the total count.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MetricSearchResponse {

    private int totalCount;
    private List<Metric> metrics = new ArrayList<>();
}
