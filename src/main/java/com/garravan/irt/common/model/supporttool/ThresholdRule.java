package com.garravan.irt.common.model.supporttool;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A condition on a metric of a metric consumer: the metric spec, how its value is compared and
 * the threshold.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ThresholdRule implements Serializable {

    private String metricSpecId;

    private ThresholdOperator thresholdOperator;

    private Double thresholdValue;

    /**
     * True when the value crosses the threshold; a null value or threshold never does.
     */
    public boolean isExceeded(Double value) {
        if (value == null || thresholdValue == null || thresholdOperator == null) {
            return false;
        }
        return switch (thresholdOperator) {
            case GREATER_THAN -> value > thresholdValue;
            case GREATER_THAN_OR_EQUAL -> value >= thresholdValue;
            case LESS_THAN -> value < thresholdValue;
            case LESS_THAN_OR_EQUAL -> value <= thresholdValue;
            case EQUAL -> value.equals(thresholdValue);
        };
    }
}
