package com.garravan.irt.common.model.ctt;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An iFlow copy a distribution configuration creates: its technical and displayed name and the
 * package it goes to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CpiIFlowMetaData implements Serializable {

    private String technicalName;

    private String displayedName;

    private String packageTechnicalName;
}
