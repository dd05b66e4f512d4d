/*
 * Value object for a tracked object, built through Lombok's builder, which Jackson also uses to
 * deserialize it; every field except name is final.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Getter
@ToString
@Builder
@EqualsAndHashCode(exclude = {"xmlPayloadNs", "linkedObjects"})
@JsonDeserialize(builder = ESRObject.ESRObjectBuilder.class)
public class ESRObject {

    private final String objectId;
    private final String swcId;
    private final String swcName;
    private final String namespace;
    private final String xmlPayloadNs;
    @Setter
    private String name;
    private final TrackedObjectType objectType;
    private final List<ESRObject> linkedObjects;

    public String getFullName() {
        // For example, name A, namespace urn:x and swcId 1 give A|urn:x|1; a null part prints as
        // null.
        return String.format("%s|%s|%s", name, namespace, swcId);
    }

    public String getXmlPayloadNsOrNamespace() {
        if (xmlPayloadNs == null) {
            return namespace;
        }
        return xmlPayloadNs;
    }

    // An empty prefix lets Jackson map JSON properties onto the builder's unprefixed methods, such
    // as objectId(...).
    @JsonPOJOBuilder(withPrefix = "")
    public static class ESRObjectBuilder {
    }
}
