package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named payload of the input archive.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PayloadEntity {

    private byte[] payload;
    private String name;
}
