package com.garravan.irt.common.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * A named setting of an organization (or of the application) stored as text.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Property extends AbstractEntity {

    private String organizationId;

    private String name;

    @ToString.Exclude
    private String value;

    public Property(String organizationId, String name, String value) {
        this.organizationId = organizationId;
        this.name = name;
        this.value = value;
    }

    /**
     * Value shown in place of a stored password; sending it back means "unchanged".
     */
    public static final String PASSWORD_STUB = "SECURED";

    /**
     * Prefix of the names of properties holding passwords.
     */
    public static final String PASSWORD_PROPERTY_PREFIX = "pwd";

    public static Property create(String organizationId, String name, String value) {
        return new Property(organizationId, name, value);
    }

    /**
     * Masks the value of a password property that has one; null is ignored.
     */
    public static void replacePasswordPropertyByStub(Property property) {
        if (property != null && property.getName() != null && property.getName().startsWith(PASSWORD_PROPERTY_PREFIX)
            && StringUtils.isNotBlank(property.getValue())) {
            property.setValue(PASSWORD_STUB);
        }
    }

    public static void replacePasswordPropertiesByStub(List<Property> properties) {
        if (properties != null) {
            properties.forEach(Property::replacePasswordPropertyByStub);
        }
    }

    /**
     * Property name to value, in list order; with duplicate names the last one wins.
     */
    public static Map<String, Object> toObjectMap(List<Property> properties) {
        Map<String, Object> propertyMap = new LinkedHashMap<>();
        if (properties != null) {
            properties.forEach(property -> propertyMap.put(property.getName(), property.getValue()));
        }
        return propertyMap;
    }
}
