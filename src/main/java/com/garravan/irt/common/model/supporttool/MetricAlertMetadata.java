package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.enumeration.MetricType;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Details of a metric alert: the metric whose value crossed its threshold.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class MetricAlertMetadata extends AlertMetadata {

    private String metricSpecId;

    private MetricType metricType;

    private ThresholdOperator thresholdOperator;

    private Double thresholdValue;

    /**
     * Blob store entry holding the metric values that raised the alert.
     */
    private String metricListId;

    /**
     * One collected metric value that took part in raising the alert.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class MetricDto implements Serializable {

        private Date collectingDate;

        private Double value;

        private String objectName;
    }
}
