package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A PI/PO dynamic configuration property: name, namespace and value.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class DynamicProperty extends AbstractMessageProperty {

    private String namespace;

    public DynamicProperty(String name, String namespace, String value) {
        super(name, value);
        this.namespace = namespace;
    }

    /**
     * The name in Clark notation, {namespace}name; the name alone when there is no namespace.
     */
    @Override
    @JsonIgnore
    public String getQualifiedName() {
        return namespace == null ? getName() : "{" + namespace + "}" + getName();
    }
}
