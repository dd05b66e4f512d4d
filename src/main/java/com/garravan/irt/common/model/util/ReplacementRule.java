package com.garravan.irt.common.model.util;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A rule that rewrites values (e.g. parameter values) when objects are transported into a
 * landscape; the parameters depend on the rule type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReplacementRule implements Serializable {

    private ReplacementRuleType ruleType;

    private Map<String, String> parameters;

    /**
     * How the search value is matched.
     */
    public enum ReplacementRuleType {
        SUBSTRING,
        REGEX
    }
}
