/*
 * Base for serializable model objects that carry a string id and can render themselves as JSON
 * through one mapper shared by every subclass. The id defaults to a random UUID, and Lombok
 * derives getters, equality, hash code and text form from the fields.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.cfg.ConstructorDetector;
import tools.jackson.databind.cfg.DatatypeFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.cfg.EnumFeature;
import tools.jackson.databind.json.JsonMapper;

@Getter
@EqualsAndHashCode
@ToString
public abstract class AbstractEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared mapper settings: null or empty values are left out, dates are written as numeric
     * timestamps, enums are read and written by name rather than toString, and properties keep
     * declaration order.
     */
    protected static final ObjectMapper jsonMapper = JsonMapper.builder()
        .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
        .enable(MapperFeature.USE_GETTERS_AS_SETTERS)
        .enable(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS)
        .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        .enable(new DatatypeFeature[]{DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS})
        .disable(new DatatypeFeature[]{EnumFeature.READ_ENUMS_USING_TO_STRING, EnumFeature.WRITE_ENUMS_USING_TO_STRING})
        .changeDefaultPropertyInclusion(
            incl -> incl.withValueInclusion(JsonInclude.Include.NON_EMPTY)
                .withContentInclusion(JsonInclude.Include.NON_EMPTY)
        )
        .constructorDetector(
            ConstructorDetector.DEFAULT
                .withAllowImplicitWithDefaultConstructor(false)
        )
        .build();

    protected static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    protected String id;

    {
        // The instance initializer runs before any constructor body, so every entity starts with a
        // UUID; the String constructor then replaces it, even with null.
        this.id = UUID.randomUUID().toString();
    }

    public AbstractEntity() {
    }

    public AbstractEntity(String id) {
        this.id = id;
    }

    /**
     * A blank or null id is ignored and the current id is kept; resetId is the only way to clear
     * it.
     */
    public void setId(String id) {
        if (StringUtils.isNotBlank(id)) {
            this.id = id;
        }
    }

    public void resetId() {
        this.id = null;
    }

    public String getEntityTitle() {
        return "";
    }

    public String toJson() throws JacksonException {
        return jsonMapper.writeValueAsString(this);
    }

    /**
     * Never throws: any failure comes back as the exception's message text in place of JSON, so
     * callers cannot tell the two apart by type.
     */
    public String toJsonWithSupressingSerializationErrors() {
        try {
            return toJson();
        } catch (Exception ex) {
            return ExceptionUtils.getMessage(ex);
        }
    }
}
