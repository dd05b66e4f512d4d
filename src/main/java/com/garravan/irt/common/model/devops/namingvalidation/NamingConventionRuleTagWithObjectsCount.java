package com.garravan.irt.common.model.devops.namingvalidation;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A naming convention rule tag with the number of objects that carry it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NamingConventionRuleTagWithObjectsCount implements Serializable {

    private String tagId;

    private String tagName;

    private int objectsCount;
}
