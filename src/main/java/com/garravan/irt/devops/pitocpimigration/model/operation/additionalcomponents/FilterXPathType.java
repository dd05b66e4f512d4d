package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The value type of the XPath of a CPI filter step; the string value is the one of the iFlow property.
 */
@Getter
@RequiredArgsConstructor
public enum FilterXPathType {
    NODELIST("Nodelist"),
    NODE("Node"),
    STRING("String"),
    INTEGER("Integer"),
    BOOLEAN("Boolean");

    private final String stringValue;
}
