package com.garravan.irt.common.model.enumeration;

/**
 * Where the application runs.
 */
public enum DeploymentType {

    ON_PREMISE("on-premise"),
    CLOUD("cloud");

    /**
     * The value of the setting irt.deployment-type.
     */
    private final String title;

    DeploymentType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
