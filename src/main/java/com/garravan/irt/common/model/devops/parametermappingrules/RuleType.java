/*
 * Lists the mapping rule kinds, each carrying a readable text exposed through the generated
 * getter, and maps each kind to the end of a name that it acts on.
 */
package com.garravan.irt.common.model.devops.parametermappingrules;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)

public enum RuleType {
    NO_ACTION("no action required"),
    REPLACE_BY_REGEX("replace by regex"),
    ADD_PREFIX("add prefix"),
    REPLACE_PREFIX("replace prefix"),
    REMOVE_PREFIX("remove prefix"),
    ADD_POSTFIX("add postfix"),
    REPLACE_POSTFIX("replace postfix"),
    REMOVE_POSTFIX("remove postfix"),
    ADD_DOT_AND_POSTFIX("add dot and postfix"),
    REMOVE_DOT_AND_POSTFIX("remove dot and postfix");

    private final String text;

    /**
     * Returns "Prefix" for the three prefix rules and "Postfix" for the five postfix rules.
     * NO_ACTION and REPLACE_BY_REGEX fall to default and get an empty string, as would any new
     * constant not added to a case.
     */
    public String getRulePositionName() {
        return switch (this) {
            case ADD_PREFIX, REPLACE_PREFIX, REMOVE_PREFIX ->
                "Prefix";

            case ADD_POSTFIX, REPLACE_POSTFIX, REMOVE_POSTFIX, ADD_DOT_AND_POSTFIX, REMOVE_DOT_AND_POSTFIX ->
                "Postfix";
            default -> "";
        };
    }
}
