package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.Arrays;

/**
 * The design time artifact types of a package, with the type name the workspace API uses and
 * the name of the matching tracked object type.
 */
public enum CpiArtifactType {
    IFLOW("IFlow", "CPI_IFLOW"),
    VALUE_MAPPING("ValueMapping", "VALUE_MAPPING"),
    SCRIPT_COLLECTION("ScriptCollection", "SCRIPT_COLLECTION"),
    MESSAGE_MAPPING("MessageMapping", "CPI_MESSAGE_MAPPING"),
    FUNCTION_LIBRARIES("FunctionLibraries", "CPI_FUNCTION_LIBRARIES"),
    IMPORTED_ARCHIVES("ImportedArchives", "CPI_IMPORTED_ARCHIVES"),
    REST_API("RESTAPIProvider", "REST_API"),
    SOAP_API("SOAPAPIProvider", "SOAP_API");

    private final String workspaceType;
    private final String trackedObjectType;

    CpiArtifactType(String workspaceType, String trackedObjectType) {
        this.workspaceType = workspaceType;
        this.trackedObjectType = trackedObjectType;
    }

    public String getWorkspaceType() {
        return workspaceType;
    }

    public String getTrackedObjectType() {
        return trackedObjectType;
    }

    /**
     * The artifact type of a tracked object type name; IFLOW when nothing matches.
     */
    public static CpiArtifactType fromTrackedObjectType(String trackedObjectTypeName) {
        return Arrays.stream(values())
            .filter(type -> type.trackedObjectType.equals(trackedObjectTypeName) || type.name().equals(trackedObjectTypeName))
            .findFirst()
            .orElse(IFLOW);
    }

    public static CpiArtifactType fromWorkspaceType(String workspaceType) {
        return Arrays.stream(values()).filter(type -> type.workspaceType.equalsIgnoreCase(workspaceType)).findFirst().orElse(null);
    }
}
