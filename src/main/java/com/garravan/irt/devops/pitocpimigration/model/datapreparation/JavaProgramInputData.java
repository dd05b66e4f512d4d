package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;

/**
 * A Java archive program.
 */
public class JavaProgramInputData extends ArchiveProgramInputData {

    @Override
    public ResourceType getType() {
        return ResourceType.JAVA_PROGRAM;
    }
}
