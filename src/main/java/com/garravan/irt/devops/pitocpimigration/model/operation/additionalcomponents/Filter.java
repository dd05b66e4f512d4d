/*
 * Holds an XPath type and wrap content for a filter step as an immutable value that Jackson builds
 * from JSON through the Lombok builder.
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
@JsonDeserialize(builder = Filter.FilterBuilder.class)
public class Filter {
    private final FilterXPathType xpathType;
    private final String wrapContent;

    /**
     * Builder methods carry no prefix, so each JSON key must equal a field name.
     */
    @JsonPOJOBuilder(
        withPrefix = ""
    )
    public static class FilterBuilder {
    }
}
