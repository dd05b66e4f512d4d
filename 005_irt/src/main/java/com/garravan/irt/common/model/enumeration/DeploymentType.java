package com.garravan.irt.common.model.enumeration;

/**
 * Where the application runs.
 */
public enum DeploymentType {

    ON_PREMISE,
    CLOUD;
}
