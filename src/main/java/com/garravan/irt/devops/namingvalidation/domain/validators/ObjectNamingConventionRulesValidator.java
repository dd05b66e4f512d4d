package com.garravan.irt.devops.namingvalidation.domain.validators;

import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.extern.slf4j.Slf4j;

/**
 * Checks object names against naming convention rules.
 */
@Slf4j
public final class ObjectNamingConventionRulesValidator {

    private ObjectNamingConventionRulesValidator() {
    }

    /**
     * True when the name matches the regular expression of at least one of the rules; a rule with
     * an invalid expression matches nothing.
     */
    public static boolean validateTrackedObjectName(List<NamingConventionRuleCsvRow> rules, String objectName) {
        if (objectName == null) {
            return false;
        }
        for (NamingConventionRuleCsvRow rule : rules) {
            try {
                if (rule.getRegex() != null && Pattern.compile(rule.getRegex()).matcher(objectName).matches()) {
                    return true;
                }
            } catch (PatternSyntaxException ex) {
                log.warn("Naming convention rule {} has an invalid regular expression: {}", rule, ex.getMessage());
            }
        }
        return false;
    }
}
