/*
 * Holds one rule for mapping a parameter value of a tracked object, such as a technical name,
 * displayed name, URL path, queue name or PID, to a new value, and both applies and checks that
 * rule. The static factories build no-action, prefix and dot-postfix rules. getTargetName turns a
 * source name into a target name by looking in the custom mappings first and applying the rule
 * type second. validate picks a character pattern by object and parameter type, checks the value
 * the rule would produce against it, and returns the problems as newline-terminated text that is
 * empty when nothing was found.
 */
package com.garravan.irt.common.model.devops.parametermappingrules;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates the accessors, equals and hashCode, but the hand-written getCustomMappings
 * takes the place of the generated getter.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParameterMappingRule implements Serializable {

    /**
     * Each pattern below allows a "$" plus one digit wherever a character is allowed, so that
     * values holding a group reference such as "$1" still pass the check.
     */
    static final Pattern AVAILABLE_SYMBOLS_OF_PACKAGE_TECHNICAL_NAME = Pattern.compile("^([0-9A-Za-z\\.]|\\$\\d)+$");
    /**
     * The negative lookbehind rejects a value that ends with a dot.
     */
    static final Pattern AVAILABLE_SYMBOLS_OF_DISCOVERY_CONTENT_POSTFIX = Pattern.compile("^([a-zA-Z0-9.]|\\$\\d)+(?<!\\.)$");
    /**
     * The first character must be a letter, an underscore or a group reference, and the value may
     * not end with a dot.
     */
    static final Pattern AVAILABLE_SYMBOLS_OF_ARTIFACT_TECHNICAL_NAME = Pattern.compile("^([a-zA-Z_]|(\\$\\d))([0-9A-Za-z\\._\\-]|\\$\\d)*(?<!\\.)$");
    /**
     * Unlike the artifact pattern, this one also allows whitespace and "|" after the first
     * character.
     */
    static final Pattern AVAILABLE_SYMBOLS_OF_DISPLAYED_NAME = Pattern.compile("^([a-zA-Z_]|(\\$\\d))([0-9A-Za-z\\._\\-\\s\\|]|(\\$\\d))*(?<!\\.)$");
    static final Pattern AVAILABLE_SYMBOLS_OF_API_PROXY_NAME = Pattern.compile("^([a-zA-Z0-9_]|(\\$\\d))([0-9A-Za-z_\\-]|(\\$\\d))*$");
    static final Pattern AVAILABLE_SYMBOLS_OF_KVM_NAME = Pattern.compile("^([a-zA-Z0-9_]|(\\$\\d))([0-9A-Za-z\\._\\-]|(\\$\\d))*$");
    /**
     * The value must start with "/" or a group reference, and an escaped "\$" counts as a single
     * symbol.
     */
    static final Pattern AVAILABLE_SYMBOLS_OF_URL_PATH = Pattern.compile("^(\\/|\\$\\d)([a-zA-Z0-9\\/\\#\\-\\._~%\\!\\&'\\(\\)\\*\\+,;=@\\?]|\\\\\\$|\\$\\d)*$");
    /**
     * A bare "$" is accepted here, with or without a digit after it.
     */
    static final Pattern AVAILABLE_SYMBOLS_OF_QUEUE_NAME = Pattern.compile("^([A-Za-z0-9_]|\\$)+$");

    /**
     * objectType and parameterType together select the validation pattern in
     * getTechnicalNameValidationPatternByType and the wording in getDescription.
     */
    private TrackedObjectType objectType;
    private ParameterType parameterType;
    private RuleType ruleType;

    /**
     * Used only by REPLACE_BY_REGEX, with targetValueTemplate as the replacement, where "$n"
     * refers to group n of this regex.
     */
    private String sourceValueRegex;
    private String targetValueTemplate;
    /**
     * Compiled lazily from sourceValueRegex on first use in getTargetName and then reused; it is
     * kept out of JSON and out of equals and hashCode.
     */
    @JsonIgnore
    @EqualsAndHashCode.Exclude
    private Pattern sourceValuePattern;

    /**
     * The prefix or postfix to remove or replace.
     */
    private String oldValue;
    /**
     * The prefix or postfix to add or substitute.
     */
    private String newValue;

    /**
     * Exact source-to-target overrides that win over the rule type in getTargetName.
     */
    private Map<String, String> customMappings;

    /**
     * Creates the map on first access, including for instances made by the builder, so callers can
     * put entries into the returned map directly.
     */
    public Map<String, String> getCustomMappings() {
        if (customMappings == null) {
            customMappings = new HashMap<>();
        }
        return customMappings;
    }

    /**
     * The factories set only the fields that their rule type reads; every other field stays null.
     */
    public static ParameterMappingRule createNoActionRule(TrackedObjectType objectType, ParameterType parameterType) {
        return ParameterMappingRule.builder()
            .objectType(objectType)
            .parameterType(parameterType)
            .ruleType(RuleType.NO_ACTION)
            .build();
    }

    public static ParameterMappingRule createAddPrefixRule(TrackedObjectType objectType, ParameterType parameterType, String newValue) {
        return ParameterMappingRule.builder()
            .objectType(objectType)
            .parameterType(parameterType)
            .ruleType(RuleType.ADD_PREFIX)
            .newValue(newValue)
            .build();
    }

    public static ParameterMappingRule createRemovePrefixRule(TrackedObjectType objectType, ParameterType parameterType, String oldValue) {
        return ParameterMappingRule.builder()
            .objectType(objectType)
            .parameterType(parameterType)
            .ruleType(RuleType.REMOVE_PREFIX)
            .oldValue(oldValue)
            .build();
    }

    public static ParameterMappingRule createReplacePrefixRule(TrackedObjectType objectType, ParameterType parameterType, String oldValue, String newValue) {
        return ParameterMappingRule.builder()
            .objectType(objectType)
            .parameterType(parameterType)
            .ruleType(RuleType.REPLACE_PREFIX)
            .oldValue(oldValue)
            .newValue(newValue)
            .build();
    }

    public static ParameterMappingRule createAddDiscoveryContentPostfixRule(TrackedObjectType objectType, ParameterType parameterType, String newValue) {
        return ParameterMappingRule.builder()
            .objectType(objectType)
            .parameterType(parameterType)
            .ruleType(RuleType.ADD_DOT_AND_POSTFIX)
            .newValue(newValue)
            .build();
    }

    public static ParameterMappingRule createReplaceDiscoveryContentPostfixRule(TrackedObjectType objectType, ParameterType parameterType, String oldValue, String newValue) {
        return ParameterMappingRule.builder()
            .objectType(objectType)
            .parameterType(parameterType)
            .ruleType(RuleType.REPLACE_POSTFIX)
            .oldValue(oldValue)
            .newValue(newValue)
            .build();
    }

    public static ParameterMappingRule createRemoveDiscoveryContentPostfixRule(TrackedObjectType objectType, ParameterType parameterType, String oldValue) {
        return ParameterMappingRule.builder()
            .objectType(objectType)
            .parameterType(parameterType)
            .ruleType(RuleType.REMOVE_DOT_AND_POSTFIX)
            .oldValue(oldValue)
            .build();
    }

    /**
     * Builds a text such as "For IFlow technical name <rule text> Prod_" for an ADD_PREFIX rule on
     * CPI_IFLOW with newValue "Prod_". It returns an empty string when objectType is null.
     */
    public String getDescription() {
        if (objectType == null) {
            return "";
        }
        StringBuilder descriptionBuilder = new StringBuilder("For ");
        // Discovery content gets a fixed subject whatever the object type, and no parameter-type
        // word is added after it.
        if (parameterType == ParameterType.DISCOVERY_CONTENT) {
            descriptionBuilder.append("Discovery content technical names and package displayed name");
        } else {
            if (objectType == TrackedObjectType.CPI_IFLOW) {
                descriptionBuilder.append("IFlow");
            } else {
                descriptionBuilder.append(objectType.getTitle());
            }
            descriptionBuilder.append(" ");
            switch (parameterType) {
                case TECHNICAL_NAME -> descriptionBuilder.append("technical name");
                case DISPLAYED_NAME -> descriptionBuilder.append("displayed name");
                case SENDER_URL -> descriptionBuilder.append("sender url");
                case BASE_PATH -> descriptionBuilder.append("base path");
                case QUEUE_NAME -> descriptionBuilder.append("queue name");
                case PID -> descriptionBuilder.append("pid");
                default -> {
                }
            }
        }
        descriptionBuilder.append(" ");
        descriptionBuilder.append(ruleType.getText());
        // NO_ACTION has no value after its text, so the space is skipped to avoid a trailing
        // blank.
        if (!RuleType.NO_ACTION.equals(ruleType)) {
            descriptionBuilder.append(" ");
        }
        // Each rule type appends the value or values that it uses; NO_ACTION and any other types
        // add nothing.
        switch (ruleType) {
            case ADD_PREFIX,
                ADD_POSTFIX,
                ADD_DOT_AND_POSTFIX -> descriptionBuilder.append(newValue);
            case REMOVE_PREFIX,
                REMOVE_POSTFIX,
                REMOVE_DOT_AND_POSTFIX -> descriptionBuilder.append(oldValue);
            case REPLACE_PREFIX,
                REPLACE_POSTFIX -> {
                descriptionBuilder.append(oldValue);
                descriptionBuilder.append(" to ");
                descriptionBuilder.append(newValue);
            }
            case REPLACE_BY_REGEX -> {
                descriptionBuilder.append(sourceValueRegex);
                descriptionBuilder.append(" with replacement ");
                descriptionBuilder.append(targetValueTemplate);
            }
            default -> {
            }
        }
        return descriptionBuilder.toString();
    }

    /**
     * Resolves the target name in order: a custom mapping, then an unchanged name for an
     * incomplete regex rule, then the rule type. For example, REPLACE_PREFIX with oldValue "Dev_"
     * and newValue "Prod_" maps "Dev_Orders" to "Prod_Orders".
     */
    public String getTargetName(String sourceName) {
        String targetName = getCustomMappings().get(sourceName);
        if (targetName != null) {
            return targetName;
        }
        // A REPLACE_BY_REGEX rule with a blank regex or template leaves the name as it is, and
        // this check runs before any compile is attempted.
        if (ruleType.equals(RuleType.REPLACE_BY_REGEX) && (StringUtils.isBlank(sourceValueRegex) || StringUtils.isBlank(targetValueTemplate))) {
            return sourceName;
        }
        return switch (ruleType) {
            case ADD_PREFIX -> String.format("%s%s", newValue, sourceName);
            case ADD_POSTFIX -> String.format("%s%s", sourceName, newValue);
            // For example, "orders" with newValue "v2" gives "orders.v2".
            case ADD_DOT_AND_POSTFIX -> String.format("%s.%s", sourceName, newValue);
            // oldValue is quoted so that it matches literally and is anchored to the start. A
            // blank oldValue matches the empty string at the start, so the name comes back
            // unchanged.
            case REMOVE_PREFIX -> sourceName.replaceAll(String.format("^%s", Pattern.quote(oldValue)), "");
            case REMOVE_POSTFIX -> {
                if (StringUtils.isBlank(oldValue)) {
                    yield sourceName;
                }
                yield sourceName.replaceAll(String.format("%s$", Pattern.quote(oldValue)), "");
            }
            case REMOVE_DOT_AND_POSTFIX -> {
                if (StringUtils.isBlank(oldValue)) {
                    yield sourceName;
                }
                // The dot is part of the match, so "orders.v2" with oldValue "v2" gives "orders",
                // while "ordersv2" is returned unchanged.
                yield sourceName.replaceAll(String.format("\\.%s$", Pattern.quote(oldValue)), "");
            }
            // newValue goes in as a replaceAll replacement string, so "$" and backslashes in it
            // are read as group references and escapes rather than as literal text.
            case REPLACE_PREFIX -> sourceName.replaceAll(String.format("^%s", Pattern.quote(oldValue)), newValue);
            case REPLACE_POSTFIX -> sourceName.replaceAll(String.format("%s$", Pattern.quote(oldValue)), newValue);
            case REPLACE_BY_REGEX -> {
                // The compiled pattern is stored in the field and reused on later calls.
                if (sourceValuePattern == null) {
                    sourceValuePattern = Pattern.compile(sourceValueRegex);
                }
                Matcher matcher = sourceValuePattern.matcher(sourceName);
                // Only the first match is rewritten. For example, regex "^Dev_(.*)$" with template
                // "Prod_$1" maps "Dev_Orders" to "Prod_Orders", and a name with no match is
                // returned as is.
                if (matcher.find()) {
                    yield matcher.replaceFirst(targetValueTemplate);
                } else {
                    yield sourceName;
                }
            }
            default -> sourceName;
        };
    }

    /**
     * An empty result means no problems were found.
     */
    public String validate() {
        StringBuilder validationErrors = new StringBuilder();
        Pattern availableSymbolsPattern = getTechnicalNameValidationPatternByType();
        // The switch has no default, so NO_ACTION and the remove rule types add no errors.
        switch (ruleType) {
            // "$1" stands in for the original name next to the prefix or postfix
            case ADD_PREFIX,
                REPLACE_PREFIX -> {
                // For example, newValue "Prod_" becomes "Prod_$1", which the artifact
                // technical-name pattern accepts.
                String matchingValue = String.format("%s$1", newValue);
                validatePrefixOrPostfix(validationErrors, availableSymbolsPattern, matchingValue);
            }
            case ADD_POSTFIX,
                ADD_DOT_AND_POSTFIX,
                REPLACE_POSTFIX -> {
                // The dot added by ADD_DOT_AND_POSTFIX is not included, so newValue "v2" is
                // checked as "$1v2".
                String matchingValue = String.format("$1%s", newValue);
                validatePrefixOrPostfix(validationErrors, availableSymbolsPattern, matchingValue);
            }
            // A regex that is blank or fails to compile yields null, and in that case the
            // group-count check is skipped.
            case REPLACE_BY_REGEX -> {
                Pattern pattern = validateAndReturnPattern(validationErrors);
                validateTemplate(validationErrors, availableSymbolsPattern);
                validateGroupCountInPatternAndTemplate(validationErrors, pattern);
            }
        }
        return validationErrors.toString();
    }

    /**
     * A null result means no character pattern applies to this pair of types, and the callers then
     * skip the character check.
     */
    private Pattern getTechnicalNameValidationPatternByType() {
        return switch (objectType) {
            // For packages, only technical names and discovery content have a pattern; every other
            // parameter type falls through to null.
            case PACKAGE -> {
                if (ParameterType.TECHNICAL_NAME.equals(parameterType)) {
                    yield AVAILABLE_SYMBOLS_OF_PACKAGE_TECHNICAL_NAME;
                } else if (ParameterType.DISCOVERY_CONTENT.equals(parameterType)) {
                    yield AVAILABLE_SYMBOLS_OF_DISCOVERY_CONTENT_POSTFIX;
                }
                yield null;
            }
            case VALUE_MAPPING,
                CPI_IFLOW,
                CPI_MESSAGE_MAPPING,
                SCRIPT_COLLECTION,
                CPI_FUNCTION_LIBRARIES,
                CPI_IMPORTED_ARCHIVES,
                PD_PARTNER -> {
                yield switch (parameterType) {
                    case TECHNICAL_NAME, PID -> AVAILABLE_SYMBOLS_OF_ARTIFACT_TECHNICAL_NAME;
                    case DISPLAYED_NAME -> AVAILABLE_SYMBOLS_OF_DISPLAYED_NAME;
                    case SENDER_URL -> AVAILABLE_SYMBOLS_OF_URL_PATH;
                    case QUEUE_NAME -> AVAILABLE_SYMBOLS_OF_QUEUE_NAME;
                    default -> null;
                };
            }
            case API_PROXY -> {
                yield switch (parameterType) {
                    case TECHNICAL_NAME -> AVAILABLE_SYMBOLS_OF_API_PROXY_NAME;
                    case BASE_PATH -> AVAILABLE_SYMBOLS_OF_URL_PATH;
                    default -> null;
                };
            }
            case KEY_VALUE_MAP,
                ENCRYPTED_KEY_VALUE_MAP -> {
                if (ParameterType.TECHNICAL_NAME.equals(parameterType)) {
                    yield AVAILABLE_SYMBOLS_OF_KVM_NAME;
                }
                yield null;
            }
            default -> null;
        };
    }

    /**
     * Returns the compiled regex, or null when it is blank or fails to compile; only a compile
     * failure adds an error line.
     */
    Pattern validateAndReturnPattern(StringBuilder validationErrors) {
        if (StringUtils.isNoneBlank(sourceValueRegex)) {
            try {
                return Pattern.compile(sourceValueRegex);
            } catch (Exception ex) {
                validationErrors.append(String.format("Object name pattern '%s' for %s is not valid: %s%n", sourceValueRegex, objectType, ex.getMessage()));
            }
        }
        return null;
    }

    /**
     * Checks the raw template, so its "$n" references have to satisfy the pattern's
     * group-reference symbols.
     */
    void validateTemplate(StringBuilder validationErrors, Pattern availableSymbolsPattern) {
        if (StringUtils.isNoneBlank(targetValueTemplate) && availableSymbolsPattern != null) {
            Matcher matcher = availableSymbolsPattern.matcher(targetValueTemplate);
            if (!matcher.find()) {
                validationErrors.append(String.format("Template '%s' contains not available characters%n", targetValueTemplate));
            }
        }
    }

    /**
     * Reports an error when the template refers to a group that the regex does not define. For
     * example, regex "(a)(b)" has 2 groups, so a template holding "$3" fails.
     */
    void validateGroupCountInPatternAndTemplate(StringBuilder validationErrors, Pattern pattern) {
        if (pattern != null && StringUtils.isNoneBlank(targetValueTemplate)) {
            // groupCount depends only on the pattern, so the input text passed to the matcher does
            // not affect the result.
            int patternGroupCount = pattern.matcher("testName").groupCount();
            int maxTemplateGroupNumber = getMaxTemplateGroupNumber();
            if (maxTemplateGroupNumber > patternGroupCount) {
                validationErrors.append(String.format("Template '%s' is not valid: max template group number (%d) is more than max pattern group number (%d)%n",
                    targetValueTemplate,
                    maxTemplateGroupNumber,
                    patternGroupCount
                ));
            }
        }
    }

    /**
     * Returns the largest number written after a "$" in the template, or -1 when there is none.
     * For example, "A_$1_$12" gives 12. It is called only after the template has been checked as
     * not blank.
     */
    int getMaxTemplateGroupNumber() {
        Pattern pattern = Pattern.compile("\\$(\\d+)");
        int maxTemplateGroupNumber = -1;
        Matcher matcher = pattern.matcher(targetValueTemplate);
        while (matcher.find()) {
            int groupNumber = Integer.parseInt(matcher.group(1));
            if (groupNumber > maxTemplateGroupNumber) {
                maxTemplateGroupNumber = groupNumber;
            }
        }
        return maxTemplateGroupNumber;
    }

    /**
     * When no pattern applies, the value is accepted without a check.
     */
    private void validatePrefixOrPostfix(StringBuilder validationErrors, Pattern availableSymbolsPattern, String matchingValue) {
        if (availableSymbolsPattern == null) {
            return;
        }
        Matcher matcher = availableSymbolsPattern.matcher(matchingValue);
        if (!matcher.find()) {
            // The message quotes newValue rather than the matchingValue built from it, and
            // ruleType supplies the word for the position.
            validationErrors.append(String.format("%s '%s' contains not available characters%n", ruleType.getRulePositionName(), newValue));
        }
    }
}
