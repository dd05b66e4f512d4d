package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The body type of a CPI content modifier; the string value is the one of the iFlow property.
 */
@Getter
@RequiredArgsConstructor
public enum ContentModifierBodyType {
    CONSTANT("constant"),
    EXPRESSION("expression");

    private final String stringValue;
}
