package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file put as it is into the resources of the iFlow bundle.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StaticResource {

    private String name;
    private byte[] payload;
}
