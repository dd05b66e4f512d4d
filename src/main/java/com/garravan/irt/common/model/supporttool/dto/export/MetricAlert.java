package com.garravan.irt.common.model.supporttool.dto.export;

import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.supporttool.ThresholdOperator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Export form of a Cloud Integration metric alert.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MetricAlert extends AlertDto {

    private String metricSpecId;
    private MetricType metricType;
    private ThresholdOperator thresholdOperator;
    private Double thresholdValue;
}
