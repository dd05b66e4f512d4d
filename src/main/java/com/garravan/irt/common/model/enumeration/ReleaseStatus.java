/*
 * Two release states with display names, serialized as objects and read back by fromValue from a
 * constant name or from an object carrying "id" or "name".
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.Getter;

import tools.jackson.databind.JsonNode;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ReleaseStatus {
    DRAFT("Draft"),
    RELEASED("Released"),
    ;

    /**
     * Display name such as "Draft", distinct from the constant name "DRAFT" that name() and getId
     * return.
     */
    @Getter
    private String name;

    private ReleaseStatus(String name) {
        this.name = name;
    }

    /**
     * For objects, "id" takes precedence: when it is present, only it is compared to the constant
     * name and "name" is ignored. Otherwise "name" is compared to the display name. A value with
     * no match, or any other node type, gives null.
     */
    @JsonCreator
    public static ReleaseStatus fromValue(final JsonNode jsonNode) {
        for (ReleaseStatus releaseStatus : ReleaseStatus.values()) {
            switch (jsonNode.getNodeType()) {
                case STRING -> {
                    if (releaseStatus.name().equals(jsonNode.asString()))
                        return releaseStatus;
                }
                case OBJECT -> {
                    if (jsonNode.has("id")) {
                        if (releaseStatus.getId().equals(jsonNode.get("id").asString())) {
                            return releaseStatus;
                        }
                    } else if (jsonNode.has("name")) {
                        if (releaseStatus.name.equals(jsonNode.get("name").asString())) {
                            return releaseStatus;
                        }
                    }
                }
            }
        }

        return null;
    }

    public String getId() {
        return this.name();
    }

}
