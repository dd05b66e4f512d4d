package com.garravan.irt.devops.pitocpimigration.conditionextractor;

import com.garravan.integration.directory.dto.Condition;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes one atomic routing condition as an XPath test: an XPath operand as it is, a context object as the XSLT
 * parameter of that name, a constant as a string literal; EQ/NE compare, CP/NP test a wildcard pattern ("*"),
 * EX tests that the operand exists.
 */
public class RoutingRuleToStringConverter {

    public String convert(Condition.AtomicCondition atomicCondition) {
        String left = operand(atomicCondition.getLeftExtractor());
        String right = operand(atomicCondition.getRightExtractor());
        String operator = StringUtils.defaultString(atomicCondition.getOperator()).toUpperCase();
        return switch (operator) {
            case "EQ", "=" -> String.format("%s = %s", left, right);
            case "NE", "≠", "!=" -> String.format("%s != %s", left, right);
            case "CP" -> pattern(left, atomicCondition.getRightExtractor());
            case "NP" -> String.format("not(%s)", pattern(left, atomicCondition.getRightExtractor()));
            case "EX" -> String.format("boolean(%s)", left);
            default -> String.format("%s = %s", left, right);
        };
    }

    private static String operand(Condition.Extractor extractor) {
        if (extractor == null || extractor.getValue() == null) {
            return "''";
        }
        String type = StringUtils.defaultString(extractor.getTypeID()).toUpperCase();
        if (type.contains("XPATH")) {
            return extractor.getValue();
        }
        if (type.contains("CONTEXT")) {
            return "$" + StringUtils.substringAfterLast("/" + extractor.getValue(), "/").replaceAll("[^A-Za-z0-9_]", "_");
        }
        return literal(extractor.getValue());
    }

    /**
     * A pattern with "*" wildcards becomes tests on the fixed parts: the first must start, the last end, the
     * others occur in the value.
     */
    private static String pattern(String left, Condition.Extractor patternExtractor) {
        String pattern = patternExtractor != null ? StringUtils.defaultString(patternExtractor.getValue()) : "";
        if (!pattern.contains("*")) {
            return String.format("%s = %s", left, literal(pattern));
        }
        String[] parts = pattern.split("\\*", -1);
        StringBuilder test = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            String partTest;
            if (i == 0) {
                partTest = String.format("starts-with(%s, %s)", left, literal(parts[i]));
            } else if (i == parts.length - 1) {
                partTest = String.format("substring(%s, string-length(%s) - %d) = %s", left, left, parts[i].length() - 1, literal(parts[i]));
            } else {
                partTest = String.format("contains(%s, %s)", left, literal(parts[i]));
            }
            test.append(test.isEmpty() ? "" : " and ").append(partTest);
        }
        return test.isEmpty() ? "true()" : test.toString();
    }

    private static String literal(String value) {
        return value.contains("'") ? "\"" + value + "\"" : "'" + value + "'";
    }
}
