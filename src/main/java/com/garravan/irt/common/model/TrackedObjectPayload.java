/*
 * Holds one payload of a tracked object as a JSON string with its type, and parses it on request
 * through the inherited jsonMapper.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TrackedObjectPayloadType;

import lombok.Getter;
import lombok.Setter;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;

@Getter
@Setter
public class TrackedObjectPayload extends AbstractEntity {

    private String trackedObjectId;
    private TrackedObjectPayloadType payloadType;
    private String payload;

    /**
     * Parse errors propagate as JacksonException to the caller.
     */
    public <T> T getPayloadAs(Class<T> clazz) throws JacksonException {
        return jsonMapper.readValue(
            payload,
            clazz
        );
    }

    /**
     * Overload for generic targets such as a List of some type, where a Class object cannot carry
     * the element type.
     */
    public <T> T getPayloadAs(TypeReference<T> typeReference) throws JacksonException {
        return jsonMapper.readValue(
            payload,
            typeReference
        );
    }
}
