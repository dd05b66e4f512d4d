package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A class of a PI function library as it goes into the CPI function library.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CpiFunctionLibraryEntity {

    private String functionLibrariesName;
    private String fileName;
    private @JsonIgnore
    byte[] payload;
}
