package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;

/**
 * An XSLT archive program.
 */
public class XslProgramInputData extends ArchiveProgramInputData {

    @Override
    public ResourceType getType() {
        return ResourceType.XSL_PROGRAM;
    }
}
