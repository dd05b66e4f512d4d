/*
 * Puts the default key-value map name into a property map under b2bAuthKvmName, in place, only
 * when that key has no value yet.
 */
package com.garravan.irt.common.util;

import java.util.Map;

public class B2bProtectedApiAuthUtils {

    public static final String B2B_AUTH_KVM_NAME = "b2bAuthKvmName";

    public static final String B2B_AUTH_KVM_NAME_DEFAULT_VALUE = "B2B_ProtectedAPIAuth_AS2OwnNamesServiceKeyDetails";

    public static void enrichPropertiesWithDefaultValues(Map<String, Object> propertyMap) {
        propertyMap.putIfAbsent(B2B_AUTH_KVM_NAME, B2B_AUTH_KVM_NAME_DEFAULT_VALUE);
    }
}
