package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named property carried with a message (PI dynamic configuration or CPI trace property).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class AbstractMessageProperty implements Serializable {

    private String name;

    private String value;

    /**
     * The name that tells this property apart from others of the same message.
     */
    @JsonIgnore
    public abstract String getQualifiedName();
}
