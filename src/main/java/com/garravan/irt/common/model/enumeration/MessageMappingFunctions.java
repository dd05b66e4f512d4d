package com.garravan.irt.common.model.enumeration;

import com.garravan.irt.common.model.util.MessageMappingObject;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Functions a message mapping can apply to a field; deprecated ones stay readable but cannot be
 * added anew.
 */
@Getter
public enum MessageMappingFunctions {

    CONSTANT(false),
    RANDOM_STRING(false),
    RANDOM_NUMBER(false),
    HASH(false),
    MASK(false),
    REMOVE(false),
    ANONYMIZE(true);

    private final boolean deprecated;

    MessageMappingFunctions(boolean deprecated) {
        this.deprecated = deprecated;
    }

    /**
     * False when the new mappings use a deprecated function that the existing mappings do not
     * already use; kept mappings may keep their deprecated functions.
     */
    public static boolean validateMessageMappingObjects(List<MessageMappingObject> existingMessageMappingObjects,
                                                        List<MessageMappingObject> newMessageMappingObjects) {
        if (CollectionUtils.isEmpty(newMessageMappingObjects)) {
            return true;
        }
        Set<MessageMappingFunctions> existingFunctions = CollectionUtils.emptyIfNull(existingMessageMappingObjects).stream()
            .map(MessageMappingObject::getFunction)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        return newMessageMappingObjects.stream()
            .map(MessageMappingObject::getFunction)
            .filter(Objects::nonNull)
            .noneMatch(function -> function.isDeprecated() && !existingFunctions.contains(function));
    }
}
