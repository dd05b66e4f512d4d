package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import lombok.Getter;
import lombok.Setter;

/**
 * An archive program (XSLT or Java mapping) used by an operation mapping, with its payload.
 */
@Getter
@Setter
public abstract class ArchiveProgramInputData extends ResourceConversionInputData {

    private String archiveProgramName;
    private byte[] archiveProgramPayload;
}
