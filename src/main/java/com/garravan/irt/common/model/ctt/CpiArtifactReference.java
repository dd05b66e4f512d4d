package com.garravan.irt.common.model.ctt;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource of another artifact (shared script collection, message mapping ...) that an iFlow
 * refers to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CpiArtifactReference implements Serializable {

    private String name;

    private String type;

    private String referencedArtifactId;

    private String referencedPackageId;
}
