package com.garravan.irt.devops.namingvalidation.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One naming convention rule of an agent's rules CSV: for objects of the type that carry the tag
 * of the given name, the technical name must match the regular expression.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class NamingConventionRuleCsvRow {

    /**
     * Name of the tag the rule applies to.
     */
    private String name;
    /**
     * Tracked object type name, e.g. CPI_IFLOW.
     */
    private String objectType;
    /**
     * Regular expression the whole object name must match.
     */
    private String regex;
}
