package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An archive program (XSLT or Java mapping) used by an operation mapping; its full name ends with the program
 * type ("xsl" or "class").
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ArchiveProgramEntity implements MappingProgram {

    private String fullName;
    private MappingProgram.Type type;

    @Override
    public String getMappingProgramType() {
        return "ARCHIVE_PROGRAM";
    }
}
