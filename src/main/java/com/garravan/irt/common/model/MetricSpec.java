package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Definition of a metric collected for an agent: its type, unit and the object it is measured on.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class MetricSpec extends AbstractEntity {

    private String organizationId;

    private String agentId;

    private String name;

    private MetricType metricType;

    private MetricUnit metricUnit;

    private String objectName;
}
