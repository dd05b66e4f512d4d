/*
 * Holds the settings of a content-modifier step as an immutable value that Jackson reads from JSON
 * through the Lombok-generated builder; Lombok also supplies getters, equality and toString.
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
@JsonDeserialize(builder = ContentModifier.ContentModifierBuilder.class)
public class ContentModifier {
    private final ContentModifierBodyType bodyType;
    private final String propertyTable;
    private final String headerTable;
    private final String wrapContent;

    /**
     * The empty prefix matches Jackson to Lombok's unprefixed builder methods, and any field
     * absent from the JSON stays null.
     */
    @JsonPOJOBuilder(
        withPrefix = ""
    )
    public static class ContentModifierBuilder {
    }
}
