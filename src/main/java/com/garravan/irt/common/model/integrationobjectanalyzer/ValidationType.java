package com.garravan.irt.common.model.integrationobjectanalyzer;

/**
 * Kind of integration object validation.
 */
public enum ValidationType {

    DEFAULT_ADAPTER_MODULES;
}
