/*
 * Holds two integer settings for modifying XML that cannot change after construction, since Lombok
 * adds getters but no setters; Jackson deserializes it through the builder.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@ToString
@EqualsAndHashCode
@JsonDeserialize(builder = XmlModifier.XmlModifierBuilder.class)
public class XmlModifier {

    /**
     * A key missing from the JSON leaves its builder field at the int default, so the value is 0.
     */
    private int removeExternalDTDs;
    private int removeXmlDeclaration;

    @JsonPOJOBuilder(withPrefix = "")
    public static class XmlModifierBuilder {
    }
}
