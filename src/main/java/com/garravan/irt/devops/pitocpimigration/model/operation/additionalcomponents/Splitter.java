/*
 * Immutable splitter settings, an expression type and its expression text, which Jackson
 * deserializes through the Lombok builder rather than a constructor.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
@JsonDeserialize(builder = Splitter.SplitterBuilder.class)
public class Splitter {
    private final SplitterExpressionType expressionType;
    private final String splitExprValue;

    /**
     * With no prefix, a key such as splitExprValue calls the builder method of that same name.
     */
    @JsonPOJOBuilder(
        withPrefix = ""
    )
    public static class SplitterBuilder {
    }
}
