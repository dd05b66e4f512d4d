package com.garravan.irt.common.model;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One collected value of a metric; -1 stands for a failed measurement.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Metric implements Serializable {

    private String metricSpecId;

    private Date collectingDate;

    private Double value;

    private String errorMessage;
}
