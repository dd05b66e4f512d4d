package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps CPI client data to the model.
 */
public class CpiDtoMapper {

    public static final CpiDtoMapper INSTANCE = new CpiDtoMapper();

    /**
     * Turns message headers (name to value) into header properties; null gives null.
     */
    public List<RunStepProperty> messageRunStepPropertiesToRunStepProperties(Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        List<RunStepProperty> runStepProperties = new ArrayList<>(headers.size());
        headers.forEach((name, value) -> runStepProperties.add(new RunStepProperty(PropertyType.TRACE_MESSAGE_HEADER, name, value)));
        return runStepProperties;
    }
}
