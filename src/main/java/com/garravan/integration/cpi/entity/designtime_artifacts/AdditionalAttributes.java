package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The additionalAttrs of a workspace artifact (e.g. source, target, productProfile), each a list
 * of values.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AdditionalAttributes implements Serializable {

    private Map<String, List<String>> attributes = new LinkedHashMap<>();
}
