package com.garravan.irt.common.model.ctt;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Technical name (id) and displayed name of an object, e.g. as mapped for a target system.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TechnicalNameAndDisplayedName implements Serializable {

    private String technicalName;

    private String displayedName;
}
