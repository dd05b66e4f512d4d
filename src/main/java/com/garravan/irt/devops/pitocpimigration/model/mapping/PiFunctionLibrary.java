package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A PI function library used by a message mapping, with the CPI function library classes made from it.
 */
@Data
@NoArgsConstructor
public class PiFunctionLibrary {

    private String fullName;
    private String objectId;
    private String swcId;
    private @JsonIgnore
    byte[] functionLibraryPayload;
    private List<CpiFunctionLibraryEntity> cpiFunctionLibraryEntities = new ArrayList<>();
}
