package com.garravan.irt.common.model.ctt;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One externalized parameter of the source iFlow with the value each distributed copy gets,
 * keyed by the copy's technical name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CpiIFlowDistributionConfigurationParameterData implements Serializable {

    private String parameterName;

    private String sourceValue;

    private Map<String, String> technicalNameToValue = new LinkedHashMap<>();
}
