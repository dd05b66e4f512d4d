/*
 * Names the two external integration kinds, each with a display name. Jackson writes a constant as
 * an object through getName because of the OBJECT shape, and reads it back through fromValue.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;

import tools.jackson.databind.JsonNode;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ExternalIntegrationType {

    HTTP("HTTP(S)"),
    EMAIL("Email");

    private String name;

    ExternalIntegrationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A text node must equal the constant name, such as HTTP, while an object node's name field
     * must equal the display name, such as HTTP(S). Any other node type, or no match, yields null.
     */
    @JsonCreator
    public static ExternalIntegrationType fromValue(final JsonNode jsonNode) {
        for (ExternalIntegrationType externalIntegrationType : values()) {
            switch (jsonNode.getNodeType()) {
                case STRING:
                    if (externalIntegrationType.name().equals(jsonNode.asString())) {
                        return externalIntegrationType;
                    }
                    break;
                case OBJECT:
                    if (externalIntegrationType.name.equals(jsonNode.get("name").asString())) {
                        return externalIntegrationType;
                    }
                    break;
            }

        }
        return null;
    }
}
