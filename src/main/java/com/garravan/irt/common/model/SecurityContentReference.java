package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A security artifact (credentials, OAuth2 client credentials, keystore entry) an iFlow refers to
 * by name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SecurityContentReference implements Serializable {

    private String name;

    private SecurityContentReferenceType type;

    /**
     * True when the name is an expression (e.g. ${header.credentials}) that the iFlow evaluates at
     * runtime, so it cannot be checked in advance.
     */
    @JsonIgnore
    public boolean isResolvedAtRuntime() {
        return name != null && name.contains("${");
    }
}
