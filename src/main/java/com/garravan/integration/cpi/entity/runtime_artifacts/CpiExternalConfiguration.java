package com.garravan.integration.cpi.entity.runtime_artifacts;

import java.io.Serializable;

/**
 * One externalized parameter of an integration flow (ParameterKey, ParameterValue, DataType,
 * Description of the Configurations entity set).
 */
public record CpiExternalConfiguration(String parameterKey, String parameterValue, String dataType, String description) implements Serializable {
}
