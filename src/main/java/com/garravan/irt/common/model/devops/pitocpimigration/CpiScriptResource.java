package com.garravan.irt.common.model.devops.pitocpimigration;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A script resource of a migrated iFlow that replaces a PI/PO mapping program.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CpiScriptResource implements Serializable {

    private String scriptCollectionName;

    private String scriptName;

    private String functionName;
}
