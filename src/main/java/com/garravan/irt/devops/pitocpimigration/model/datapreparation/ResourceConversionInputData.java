package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;

/**
 * The input of the conversion of one ESR resource (message mapping, archive program, imported archive).
 */
public abstract class ResourceConversionInputData {

    public abstract ResourceType getType();
}
