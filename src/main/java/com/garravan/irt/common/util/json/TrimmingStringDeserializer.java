/*
 * Jackson deserializer that reads the current token as text and strips leading and trailing
 * whitespace, returning null unchanged when the parser yields no string value.
 */
package com.garravan.irt.common.util.json;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

public class TrimmingStringDeserializer extends ValueDeserializer<String> {

    @Override
    public String deserialize(JsonParser p, DeserializationContext ctxt) {
        String value = p.getValueAsString();
        return value == null ? null : value.trim();
    }
}
