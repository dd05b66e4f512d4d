package com.garravan.irt.devops.pitocpimigration.resourceconversion;

/**
 * The kind of an ESR resource converted for the iFlow (the folder it is stored under in the input archive).
 */
public enum ResourceType {
    MESSAGE_MAPPING,
    JAVA_PROGRAM,
    XSL_PROGRAM,
    IMPORTED_ARCHIVE
}
