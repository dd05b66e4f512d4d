/*
 * Contract for filters that narrow a list of tracked objects. Jackson picks the concrete
 * implementation from a "type" property in the JSON, whose value must match one of the three names
 * declared below.
 */
package com.garravan.irt.common.model.ctt.taggingrule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

@JsonTypeInfo(property = "type", use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
        @JsonSubTypes.Type(value = CommunicationChannelObjectScopeCriteria.class, name = ObjectScopeCriteria.COMMUNICATION_CHANNEL_FILTER_TYPE),
        @JsonSubTypes.Type(value = DefaultObjectScopeCriteria.class, name = ObjectScopeCriteria.DEFAULT_FILTER_TYPE),
        @JsonSubTypes.Type(value = NullObjectScopeCriteria.class, name = ObjectScopeCriteria.NULL_FILTER_TYPE)
})
public interface ObjectScopeCriteria {

    String COMMUNICATION_CHANNEL_FILTER_TYPE = "communication-channel-filter";
    String DEFAULT_FILTER_TYPE = "default-filter";
    String NULL_FILTER_TYPE = "null-filter";

    // Kept out of JSON because the type name is already written by the type info handling, so it
    // would otherwise appear twice.
    @JsonIgnore
    String getType();

    List<TrackedObject> filterTrackedObjectsAccordingToObjectScopeCriteria(List<TrackedObject> trackedObjects);

    boolean atLeastOnePropertyExists();

}
