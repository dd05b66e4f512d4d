package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The expression type of a CPI general splitter; the string value is the one of the iFlow property.
 */
@Getter
@RequiredArgsConstructor
public enum SplitterExpressionType {
    XPATH("XPath"),
    LINE_BREAK("LineBreak");

    private final String stringValue;
}
